package org.brarimex.bilingualreview;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;

public class OfrtUtils {

	private static Log log = LogFactory.getLog(OfrtUtils.class);
	
	public static final int DEFAULT_SHORTENER_THRESHOLD = 4; 
	public static final String SHORTENER_BACKSLASH_REGEX="\\\\";
	public static final String SHORTENER_SLASH_REGEX="/";
	public static final String SHORTENER_BACKSLASH="\\";
	public static final String SHORTENER_SLASH="/";
	public static final String SHORTENER_ELLIPSE="...";
		
	/**
	 *   Shortens the path by inserting "..." between the front of the string up to threshold # directories.  Works for 
	 *   local file and uri paths.
	 *   
	 * @param  path the file or uri path
	 * @return shortened path
	 */
	public static String pathShortener(String path) {
		return pathShortener(path, DEFAULT_SHORTENER_THRESHOLD);
	}

	/**
	 * Shortens the path by inserting "..." between the front of the string up to threshold # directories.  Works for 
	 * local file and uri paths.
	 * 
	 * @param  path the file or uri path
	 * @return shortened path
	 * @param  threshold the path depth used for shortening
	 */	
	public static String pathShortener(String path, int threshold) {
	
		String regex = SHORTENER_BACKSLASH_REGEX;
		String sep = SHORTENER_BACKSLASH;
		
		if(path.indexOf(SHORTENER_SLASH)>=0){
			regex = SHORTENER_SLASH_REGEX;
			sep = SHORTENER_SLASH;
		}
		
		String pathtemp[] = path.split(regex);
		int elem = 0;
		String newtemp[] = new String[pathtemp.length];
		
		int j=0;
		for(int i=0; i<pathtemp.length; i++){
			if(!pathtemp[i].equals("")){
				newtemp[j++]=pathtemp[i];
				elem++;
			}
		}
		pathtemp = newtemp;
	
		if(elem >threshold){
			StringBuilder sb = new StringBuilder();
			
			int index =0;
			int pos2dots = path.indexOf(":");
			if(pos2dots>0){
				sb.append(path.substring(0, pos2dots+2));
				index++;
				if(path.indexOf(":/")>0 && pathtemp[0].length()>2) {
					sb.append(SHORTENER_SLASH);
				}
			} else {
				boolean isUNC = path.substring(0,2).equals(SHORTENER_BACKSLASH_REGEX);
				if(isUNC) {
					sb.append(SHORTENER_BACKSLASH)
					  .append(SHORTENER_BACKSLASH);
				} else if(path.startsWith(SHORTENER_SLASH)) {
					sb.append(SHORTENER_SLASH);
				}
			}
			
			for(;index<threshold;index++){
				sb.append(pathtemp[index]).append(sep);
			}
			if(index==elem-1) {
				sb.append(pathtemp[elem-1]);
			} else {
				sb.append(SHORTENER_ELLIPSE).append(sep).append(pathtemp[elem-1]);
			}
			return sb.toString();
		}else{
			return path;
		}
	}
	
	/**
	 * Shortens path by removing segments between the base and the filename starting after the higher depth number of sub-directories in the path list.
	 * 
	 * @param  path the file or uri path
	 * @param  limit the max number of characters to add to path (lowerbound is set to the max of the filename or ellipse or limit)
	 * @return shortened path
	 */
	public static String shortPath(String path, int limit) {
		return compactPath(path, limit);
	}
	
	/**
	 * Shortens path by removing segments between the base and the filename starting after the higher depth number of sub-directories in the path list.
	 * 
	 * @param  path the file or uri path
	 * @param  limit the max number of characters to add to path
	 * @return shortened path
	 */
	public static String compactPath(String path, int limit) {
		if(path==null) return "";
		if(path.length()<=limit) return path;
		
		char[] shortPathArray = new char[limit];
		char[] pathArray = path.toCharArray();
		char[] ellipseArray=SHORTENER_ELLIPSE.toCharArray();
		
		int pathindex = pathArray.length -1;
		int shortpathindex = limit-1;
		
		//filename subreg
		int i=0;
		for(;i<(limit);i++){
			if(pathArray[pathindex-i]=='/' || pathArray[pathindex-i]=='\\'){
				break;
			}
			shortPathArray[shortpathindex-i]=pathArray[pathindex-i];
		}
		
		//elipses subreg
		int free = limit-i;
		if(free<SHORTENER_ELLIPSE.length()){
			for(int j=0;j<ellipseArray.length;j++){
				shortPathArray[j]=ellipseArray[j];
			}
		}else{
			int j=0;
			for(j=0; (j+ellipseArray.length)<free;j++){
				shortPathArray[j]=pathArray[j];
			}
			for(int k=0;(j+k)<free;k++){
				shortPathArray[j+k]=ellipseArray[k];
			}
		}
		
		
		return new String(shortPathArray);
	}

    /**
     * Insert linefeeds to a string such that no one line 
     * contains more than a specified number of characters.
     *
     * @param msg the String to process
     * @param wrapAt the maximum number of chars per line
     * @return the finished string
     */
    public static String wrapMessage(String msg, int wrapAt) {
    	int maxNumLines = 25;
    	int newlineCnt = 0;
    	
    	if (msg.length() <= wrapAt) {
    		return msg;
    	}

    	try {
	      	boolean done = false;
	    	int newlineIdx = -1;
	    	int _wrapAt = 0;
	    	
	    	StringBuffer sb = new StringBuffer();
	    	for (int i=0; i < msg.length() && !done; i = i + _wrapAt + ((newlineIdx >= 0 ? 1 : 0))) {  // 1 so that the \n we just found gets included
	    		if ((i+wrapAt) < msg.length()) {
	    			
	    			
	    			// IF the message contains some spots that contain newline char within buffer length
	    			// don't do a hard brake. STOP at newline to keep the message looking pretty!
	    			// Else read 'wrapAt' number of characters
	    			
	    			newlineIdx = StringUtils.indexOf("" + msg.subSequence(i, (i+wrapAt))  , '\n' );
	    			_wrapAt = newlineIdx >= 0 ? newlineIdx : wrapAt; 
	
	    			sb.append(msg.subSequence(i, i+_wrapAt));
	    			sb.append("\n");
	    			
	    			//Reaching line limit
	    			if ((++newlineCnt) >= maxNumLines) {
	    				break;
	    			}
	    		} else {
	    			// Need to handle trailing
	    			// npt using _wrapAt, since this case is for none other than last message part at wrapAt length or less
	    			sb.append(msg.substring(i));  
	    			done = true;
	    		}
	    	}
	    	return sb.toString();
    	} catch (Exception ex) {
    		return msg;
    	}
    }
	   
    public static Hashtable<String, String> getCustomDocPropData(File txmlOrTxlfFile, StdRevAppConfig config) {
        Hashtable<String, String> props = new Hashtable<String, String> ();

        props.put("WF-OfrtVer", AbstractConverter.VERSION);

        props.put("WF-OfrtParentFilename", (txmlOrTxlfFile!=null?txmlOrTxlfFile.getName():""));
        props.put("WF-OfrtParentPath", 
        		(txmlOrTxlfFile!=null?txmlOrTxlfFile.getAbsolutePath().replaceAll("\\Q\\\\E", "\\\\\\\\"):""));
        
        props.put("WF-OfrtReviewStyle", "" + config.getReviewFormat().getCode());

        props.put("WF-OfrtExcludeNotesCol",
                Boolean.toString(config.isToReviewExcludeNotesCol()));
        if (config.isToReviewTESTMode()) {
        	props.put("WF-OfrtTestMode", Boolean.toString(config.isToReviewTESTMode()));
        }
        props.put("WF-OfrtSegIdType", config.getToReviewSegIdType().getCodeAsString());
        return props;
    }

    public static List<String> sortAsIntegers(Set<String> segIds) {
        List<String> result = new ArrayList<String>(segIds);
        Collections.sort(result, new Comparator<String> () {
     
			@Override
			public int compare(String s1, String s2) {
				return Integer.valueOf(s1).compareTo(Integer.valueOf(s2));
			}
        });
        return result;
    }
    
    /**
     * Handle Word control characters which are not permitted in XML:
     * A.) Translate some that MS Word puts in but that XML can support, and 
     * B.) Remove some that are invalid all together.
     * 
     * @param text
     * @return
     */
    public static String replaceInvalidChars(String text, InterfaceAppConfiguration config) {
    	if (! config.getFromReviewReplaceControlChars()) {
    		return text;
    	}
        text = replaceWordToXmlSpecialCharacters(text);
        text = removeInvalidCharacters(text, config);
        return text;
    }

    /**
     * Word inserts some control chars, which are not illegal char to XML but we can't allow them through
     * since it lets XML writers handle.
     * We will replace (not remove) these chars with UNICODE equivalents.
     * 
     * @param text
     * @return
     */
	public static String replaceWordToXmlSpecialCharacters(String text) {
		// Word control char \x001E replaced with Non-Breaking Hyphen
		final char NON_BREAKING_HYPHEN = '\u2011';
		// Word control char \x001F replaced with Optional Hyphen
		final char OPTIONAL_HYPHEN = '\u00AD';
		text = text.replaceAll(Character.toString('\u001e'), Character.toString(NON_BREAKING_HYPHEN));
		text = text.replaceAll(Character.toString('\u001f'), Character.toString(OPTIONAL_HYPHEN));
		return text;
	}

    /**
     * Remove any illegal characters so that XML language is valid.
     * 
     * @param text
     * @return
     */
    public static String removeInvalidCharacters(String text, InterfaceAppConfiguration config) {
        StringBuffer result = new StringBuffer();
        Boolean found = false;
        
        StringBuffer textWithHexLocations = new StringBuffer();
        int max = text.length();
        for (int i=0; i<max; i++) {
            char ch = text.charAt(i);
            if ( (ch == 0x9) || 
                 (ch == 0xA) || 
                 (ch == 0xD) ||
                 ((ch >= 0x20) && (ch <= 0xD7FF)) || 
                 ((ch >= 0xE000) && (ch <= 0xFFFD)) ||
                 (Character.isHighSurrogate(ch) && (i + 1 < max) && Character.isLowSurrogate(text.charAt(i + 1))) ||
                 (Character.isLowSurrogate(ch) && (i > 0) && Character.isHighSurrogate(text.charAt(i - 1))) )
            {
                result.append(ch);
                textWithHexLocations.append(ch);
            } else {
            	textWithHexLocations.append("\\0x" + Integer.toHexString(ch));
            	found = true;
            }
        }
        
        if (found) {
        	config.log(Level.WARN, "Dropped invalid characters, locations show in Hex: \n" + textWithHexLocations.toString(), null);
        }
        return result.toString();
    }

    /**
     * Invert the Parent Path (I.e. the TXLF folder substitute with Doc folder).  
     * @return the Parent Path
     */
	public static String redirectTxParentFile(String docFromReview, String derivedParentPath, 
			String txDirectoryName, String docDirectoryName) {
		
		String derivedBasename = new File(derivedParentPath).getName();
		
		String outPath;
		if (SystemUtils.IS_OS_WINDOWS) {
			outPath = StringUtils.substringBeforeLast(
						FilenameUtils.getFullPath(docFromReview).toLowerCase(), 
						File.separator + docDirectoryName.toLowerCase() + File.separator) 
				+ File.separator + txDirectoryName + File.separator + derivedBasename;
		} else {
			outPath = StringUtils.substringBeforeLast(
						FilenameUtils.getFullPath(docFromReview), 
						File.separator + docDirectoryName + File.separator) 
				+ File.separator + txDirectoryName + File.separator + derivedBasename;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Redirect Txlf\n\tFrom: " + derivedParentPath 
					+ "\n\t  To: " + outPath);
		}
		
		return outPath;
	}

    /**
     * Redirect the output path from the TXLF root directory to the given document subdirectory.
     * @return the filename
     */
	public static String branchPath(String normalOutputPath, String txlfRootDirectory, String docSubDirectory) {
		
		String outPath;
		if (SystemUtils.IS_OS_WINDOWS) {
			outPath = StringUtils.substringBeforeLast(
					FilenameUtils.getFullPath(normalOutputPath).toLowerCase(), 
					File.separator + txlfRootDirectory.toLowerCase() + File.separator) + File.separator 
						+ docSubDirectory + File.separator + FilenameUtils.getName(normalOutputPath);
		} else {
			outPath = StringUtils.substringBeforeLast(
					FilenameUtils.getFullPath(normalOutputPath), 
					File.separator + txlfRootDirectory + File.separator) + File.separator 
						+ docSubDirectory + File.separator + FilenameUtils.getName(normalOutputPath);
		}
			
		if (log.isDebugEnabled()) {
			log.debug("Redirect Doc\n\tFrom: " + normalOutputPath 
					+ "\n\t  To: " + outPath);
		}
		
		return outPath;
	}

	/**
	 * Redirect the filename to a set of unique filenames to avoid File I/O errors.  We may encounter
	 * both unique and non-unique filenames.
	 * @return the filename
	 */
	public static String redirectOutputFilename(String filename, List<String> existingFilenames) {
		String testName = filename;
		if (StringUtils.isBlank(filename) || (existingFilenames == null)) { // This is an error!
			throw new RuntimeException("Cannot resolve duplicate filename");
		}
		
		if (! isUnique(filename, existingFilenames)) {
			int i = 0;
			String tmpName;

			do {
				tmpName = FilenameUtils.getFullPath(filename) 
						+ FilenameUtils.getBaseName(filename) + "_" + (++i) + "." 
						+ FilenameUtils.getExtension(filename);
				if (isUnique(tmpName, existingFilenames)) {
					testName = tmpName;
					break;
				}
			} while (true);
		}
			
		existingFilenames.add(testName);
		return testName;
	}
	
	public static boolean isUnique(String testName, List<String> existingFilenames) {
		for ( String uniqueFilename : existingFilenames ) {
			if ( FilenameUtils.equalsNormalizedOnSystem(uniqueFilename, testName) ) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isNotFarEastString(String text) {
		int max = text.length();
        for (int i=0; i<max; i++) {
            char ch = text.charAt(i);
            if (isFarEastChar(ch)) {
            	return false;
            }
        }
        return true;
	}
	
	public static boolean isFarEastChar(char ch) {
	    return	
	    	(ch >= 0x2e80  && ch <= 0x2fdf) || // CJK Radicals Supplement;Han;2E80;2E9F
	    	(ch >= 0x3001  && ch <= 0x303f) || // CJK Symbols and Punctuation;Han;3000;303F
			(ch >= 0x3040  && ch <= 0x30ff) || // Hiragana;Kana;3040;309F
			(ch >= 0x31f0  && ch <= 0x31ff) || // Katakana Phonetic Extensions;Kana;31F0;31FF
			(ch >= 0x3400  && ch <= 0x9fff) || // CJK Ideographs Extension A;Han;3400;4DBF
			
			(ch >= 0xf900  && ch <= 0xfaff) || // CJK Compatibility Ideographs;Han;F900;FAFF
			(ch >= 0xff00  && ch <= 0xffee) || // Halfwidth and Fullwidth Forms;Han, Kana;FF00;FFEE
						
			(ch >= 0x1100  && ch <= 0x11ff) || // Hangul Jamo;Hangul;1100;11FF	
			(ch >= 0x3130  && ch <= 0x318f) || // Hangul Compatibility Jamo;Hangul;3130;318F
			(ch >= 0xa960  && ch <= 0xa97f) || // Hangul Jamo Extended-A;Hangul;A960;A97F
			(ch >= 0xac00  && ch <= 0xd7af) || // Hangul Syllables;Hangul;AC00;D7AF	
			(ch >= 0xd7b0  && ch <= 0xd7ff) || // Hangul Jamo Extended-B;Hangul;D7B0;D7FF
			(ch >= 0xffa0  && ch <= 0xffdc);   // Halfwidth and Fullwidth Forms;Hangul;FF00;FFEF, skip:,FFE0-FFE6 (these are currency and symbols)
	}
	
}
