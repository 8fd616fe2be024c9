/*
 * Static helpers that read a whole file into a string and write a string as UTF-8, creating
 * missing parent folders before writing.
 */
package com.symetor.dp.zookeeper.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 文件读写工具
 */
public class FileUtils {

	/**
	 * 读取文件内容, encoding为null时按UTF-8读取
	 */
	public static String readFile(String filePath, String encoding) throws IOException {
		// An unknown encoding name makes Charset.forName throw before the file is opened.
		Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		return new String(Files.readAllBytes(Paths.get(filePath)), charset);
	}

	/**
	 * 以UTF-8写入文件, 目录不存在时创建
	 */
	public static void writeFile(String filePath, String content) throws IOException {
		Path path = Paths.get(filePath);
		// A bare file name has no parent, so nothing is created.
		if (path.getParent() != null) {
			Files.createDirectories(path.getParent());
		}
		// Files.write with no options replaces any existing content.
		Files.write(path, content.getBytes(StandardCharsets.UTF_8));
	}
}
