/*
 * Reads a value out of a request by path in three ways. convert, the only method of
 * StrategyNdVlConverter, evaluates the path as a SpEL expression against any object.
 * convertWithInd and convertWithXPath work on request text: the first does a plain text search for
 * the n-th element of a name, and the second parses the XML and runs an XPath query. Both string
 * methods return null on blank input or on failure instead of throwing.
 */
package com.symetor.dp.configcenter.strategy;

import com.symetor.dp.zookeeper.utils.SpelUtils;

import java.io.StringReader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.springframework.util.StringUtils;

/**
 * 实现节点取值转换的接口
 *
 */
public class NodeValueConverterImpl implements 
StrategyNdVlConverter {
	
	private static final Logger LOG = LogManager.getLogger(NodeValueConverterImpl.class);

	public static final String XML_CDATA_START = "<![CDATA[";
	public static final String XML_CDATA_END = "]]>";
	public static final String XP_PREFIX = "XPATH:";
	public static final String SN_XML_START = "<?xml ";
	
	public Object convertWithInd(String nodePath, String reqPkg) {
		
		nodePath = StringUtils.trimWhitespace(nodePath);
		
		if (StringUtils.hasText(nodePath) && StringUtils.hasText(reqPkg)){
			
			// The path has the form name[n], where n is a zero-based occurrence index taken from
			// the last bracket pair. A path without a well-ordered pair yields null.
			int indLeft = nodePath.lastIndexOf('[');
			int indRight = nodePath.lastIndexOf(']');
			if (indLeft < 0 || indRight < 0 || 
					indLeft >= indRight){
				return null;
			}
			
			int index = 0;
			try{
				index = Integer.parseInt(nodePath.substring(indLeft + 1, 
						indRight));
			}catch(Exception e){
				LOG.error("结点索引值解析异常", e);
				return null;
			}
			
			String nodePathReal = nodePath.substring(0, indLeft);
			// Only an exact <name> tag matches, so an element written with attributes or with
			// whitespace inside the tag is not found.
			String elemStartTag = new StringBuilder("<").append(nodePathReal)
					.append('>')
					.toString();
			String elemEndTag = new StringBuilder("</").append(nodePathReal)
					.append('>').toString();
			
			int fromIndex = 0;
			// Skips n start tags, and fromIndex moves one past each match so the next search finds
			// the following tag. Example: for id[1] on <id>a</id><id>b</id> the loop ends at 1,
			// the search finds the tag at 10, the value starts at 14 and the end tag is at 15,
			// which gives b.
			for (int i = 0; i < index; i++){
				
				fromIndex = reqPkg.indexOf(elemStartTag, fromIndex);
				if (fromIndex < 0){
					return null;
				}else{
					fromIndex++;
				}
				
			}
			
			int pos = reqPkg.indexOf(elemStartTag, fromIndex);
			if (pos < 0){
				return null;
			}
			pos += elemStartTag.length();
			
			int pos2 = reqPkg.indexOf(elemEndTag, pos);
			// In an empty element the end tag starts right at pos, and that case is treated as
			// having no value.
			if (pos2 < 0 || pos2 <= pos){
				return null;
			}
			
			String elemValue = StringUtils.trimWhitespace(
					reqPkg.substring(pos, pos2));
			
			if (elemValue.startsWith(XML_CDATA_START) && 
					elemValue.endsWith(XML_CDATA_END)){
				
				elemValue = elemValue.substring(XML_CDATA_START.length(), 
						elemValue.length() - XML_CDATA_END.length());
				
			}
			
			return elemValue;
			
		}else{
			return null;
		}
		
	}

	public Object convertWithXPath(String nodePath, String reqPkg) {
		nodePath = StringUtils.trimWhitespace(nodePath);
		
		if (StringUtils.hasText(nodePath) && StringUtils.hasText(reqPkg)){
			
			// Text before the XML declaration is cut off so the parser starts at the document. A
			// request without a declaration yields null.
			int xmlStartInd = reqPkg.indexOf(SN_XML_START);
			if (xmlStartInd < 0){
				return null;
			}else{
				reqPkg = reqPkg.substring(xmlStartInd);
			}
			Document dom = null;
			
			try{
				//禁止解析外部实体
				SAXReader reader = new SAXReader();
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dom = reader.read(new StringReader(reqPkg));
				
				// Returns the matched node serialized as XML, so an element comes back with its
				// tags. A path that matches nothing fails inside the try and ends in null.
				return dom.selectSingleNode(nodePath)
							.asXML();
			}catch(Exception e){
				LOG.error("xpath执行异常", e);
				return null;
			}
		}else{
			return null;
		}
	}

	@Override
	public Object convert(String nodePath, Object obj) {
		if (!StringUtils.hasText(nodePath)){
			return null;
		}else{
			return SpelUtils.getValue(nodePath, obj);
		}
	}

}
