/*
 * Converts an old import configuration stored as XML into a flat JSON object, where each
 * /map/entry element's first and second string children become a key and a value. On any
 * exception, including a document with no such entries, the input is returned unchanged.
 */
package org.brarimex.bilingualreview.rtf;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Node;
import org.brarimex.foundation3.xml.XmlParser;

public class ConfigurationUtil {
	static Log log = LogFactory.getLog(ConfigurationUtil.class);
	
	public static String OneDotThirteenXMLToJSON(String configFileContent){
		StringBuilder result = null;
		try{
			Document xmlDoc = XmlParser.parseXml(configFileContent);
		
			List<Node> objNodeArr = xmlDoc.selectNodes("/map/entry");
		
			if(objNodeArr.size() == 0) throw new Exception("Unknown XML");
			
			result = new StringBuilder("{");
			
			for(int i = 0; i < objNodeArr.size(); i++){
				Node n = objNodeArr.get(i);
				List<Node> strBlocks = n.selectNodes("string");
				// Each text is escaped by JsonStringEncoder and then quoted, so
				// <entry><string>a</string><string>b"c</string></entry> becomes "a":"b\"c". An
				// entry with fewer than two string children throws, which returns the whole input
				// unchanged.
				result.append("\"" + new String(JsonStringEncoder.getInstance().quoteAsString(strBlocks.get(0).getText())) + "\":");
				result.append("\"" + new String(JsonStringEncoder.getInstance().quoteAsString(strBlocks.get(1).getText())) + "\"");
				result.append((i != objNodeArr.size()-1 ? "," : ""));
			}
			result.append("}");
			
			log.info("Converted 1.13 (or older) import-configuration (xstream-xml) to JSON.");
		}
		catch(Exception e){
			result = new StringBuilder(configFileContent);
		}
		return result.toString();
	}
}
