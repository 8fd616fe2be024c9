package com.symetor.dp.zookeeper.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件读写工具
 */
public class FileUtils {

	/**
	 * 读取文件内容, encoding为null时按UTF-8读取
	 */
	public static String readFile(String filePath, String encoding) throws IOException {
		Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		return new String(Files.readAllBytes(Paths.get(filePath)), charset);
	}
}
