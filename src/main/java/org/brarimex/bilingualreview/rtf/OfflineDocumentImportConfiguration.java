/*
 * Stores three string settings of a review document (converter version, doc type code and
 * hidden-segment flag) and converts them to a compact text and back. encode serialises the map to
 * JSON, gzips it and Base64-encodes the bytes; decode reverses those steps, first converting the
 * older XML form to JSON. Both constructors check that the stored code maps to a doc type and
 * throw otherwise. getUseHiddenSegments can add a missing flag to the map, and later encode calls
 * then include it.
 */
package org.brarimex.bilingualreview.rtf;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.bilingualreview.AbstractConverter;
import org.brarimex.bilingualreview.StdRevAppConfig;

// This is a helper class that
// - holds the version (AbstractConverter.VERSION), the DocType and the hidden segment flag of a review document
// - uses base64 encoded compressed json data.

public class OfflineDocumentImportConfiguration {
  static Log log = LogFactory.getLog(OfflineDocumentImportConfiguration.class);
  
  public static final String DOCTYPE             = "doctype";
  public static final String GLBRVER             = "glbrversion";
  public static final String USE_HIDDEN_SEGMENTS = "usehiddensegments"; 

  /**
   * All settings live here as strings; the getters parse them on each call.
   */
  private HashMap<String,String> map;
  
  public OfflineDocumentImportConfiguration(StdRevAppConfig.DocType docType, boolean useHiddenSegments) {
    map = new HashMap<String,String>();
    map.put(GLBRVER, AbstractConverter.VERSION);
    map.put(DOCTYPE, ""+docType.getCode());
    map.put(USE_HIDDEN_SEGMENTS, Boolean.toString(useHiddenSegments));
    
    if(getDocType() == null) {
      throw new RuntimeException("Invalid doctype");
    }

  }
  
  /**
   * Copies the given map so later changes by the caller do not reach this object; a null map
   * leaves it empty, and getDocType then reads the missing doctype as -1.
   */
  public OfflineDocumentImportConfiguration(HashMap<String,String> map) {
    this.map = new HashMap<String,String>();
    if(map != null) {
      this.map.putAll(map);
    }

    if(getDocType() == null) {
      throw new RuntimeException("Invalid doctype");
    }

  }
  
  public StdRevAppConfig.DocType getDocType() {
    String docType = map.get(DOCTYPE);
    // A blank value becomes -1 before parsing; a non-numeric value makes parseInt throw
    // NumberFormatException instead of returning null.
    return StdRevAppConfig.cvtIntToDocType(Integer.parseInt(StringUtils.isBlank(docType)?"-1":docType));
  }
  
  public String getGLBRVersion() {
    String glbrVersion = map.get(GLBRVER);
    
    // A blank or missing version reads as unknown.
    return StringUtils.isBlank(glbrVersion) ? "unknown" : map.get(GLBRVER);
  }  
 
  public boolean getUseHiddenSegments() {
	String useHiddenSegments = map.get(USE_HIDDEN_SEGMENTS);

	if (StringUtils.isBlank(useHiddenSegments)) {

		// the flag is missing, so this is treated as a 1.13 or earlier glbr doc.
		// Hidden segment ids are used unless the DocType has readable segment ids.
		map.put(USE_HIDDEN_SEGMENTS, getDocType().hasReadableSegmentIds() ? Boolean.toString(false) : Boolean.toString(true));
		String msg = "Missing USE_HIDDEN_SEGMENTS flag. Assmuing GLBR 1.13 (or older) "
				+ "document. " + "DocType=" + getDocType() + ", " + "useHiddenSegments" + "=" + map.get(USE_HIDDEN_SEGMENTS);
		log.info(msg);
	}
	return Boolean.parseBoolean(map.get(USE_HIDDEN_SEGMENTS));
  }

  public String encode() throws IOException {
	  ObjectMapper mapper = new ObjectMapper();

	  String json = mapper.writeValueAsString(map);
	 
	  // The steps are JSON text, then gzip bytes, then Base64 text; a serialised map is at least
	  // {}, so compressString never receives blank input here.
	  String base64 = new String(Base64.getEncoder().encode(compressString(json)));

	  log.debug("Encode \n"+ "HashMap: " + map.toString() + "\nJSON: " + json + "\nbase64: " + base64 + "\n");
	  
	  return base64;
	}

  /*
   *  Returns null if the encoded config string is blank.
   *  Old 1.13 XML persisted data is converted to the
   *  current JSON structure before the config object is rebuilt.
   */
  public static OfflineDocumentImportConfiguration decode(String encodedConfig) throws IOException {
    if (StringUtils.isBlank(encodedConfig)) {
      return null;
    }

    String config = uncompressString(encodedConfig);
    
    config = ConfigurationUtil.OneDotThirteenXMLToJSON(config);

    ObjectMapper mapper = new ObjectMapper();
    // Values are read into a raw HashMap, so their runtime types come from the JSON; the
    // constructor then checks the doc type.
    HashMap<String,String> map = mapper.readValue(config, HashMap.class);  
    
    log.debug("Decode " +  "\nbase64: " + encodedConfig + "\nJSON: " + config + "\nHashMap: " + map.toString() + "\n");

    return new OfflineDocumentImportConfiguration(map);
  }

  /**
   * Prints the uncompressed text, JSON or the older XML, without parsing it. An I/O failure is
   * printed instead, but blank or invalid Base64 input throws IllegalArgumentException out of this
   * method.
   */
  public static void printConfig(String zippedBase64Str , PrintStream ps) {
    try {
        ps.print(uncompressString(zippedBase64Str));
    } catch(IOException e) {
      ps.print(e);
    }
  }

  private static byte [] compressString(String srcTxt) throws IOException {
    if( StringUtils.isBlank(srcTxt) )
      throw new IllegalArgumentException();

    ByteArrayOutputStream rstBao = new ByteArrayOutputStream();
    try (GZIPOutputStream zos = new GZIPOutputStream(rstBao);) {
      zos.write(srcTxt.getBytes());
    }

    return rstBao.toByteArray();
  }

  /**
   * Base64-decodes and gunzips the input and reads the result as UTF-8; invalid Base64 throws
   * IllegalArgumentException, and bytes that are not gzip data throw an IOException.
   */
  private static String uncompressString(String zippedBase64Str) throws IOException {
    String result = null;

    // Validate
    if( StringUtils.isBlank(zippedBase64Str) )
      throw new IllegalArgumentException();

    // Decode and gunzip
    byte[] bytes = Base64.getDecoder().decode(zippedBase64Str);
    try (GZIPInputStream zi = new GZIPInputStream(new ByteArrayInputStream(bytes));) {
      result = IOUtils.toString(zi, StandardCharsets.UTF_8.name());
    }

    return result;
  }
  
  @Override
  public String toString() {
    return "OfflineDocumentImportConfiguration [map=" + map + "]";
  }
}
