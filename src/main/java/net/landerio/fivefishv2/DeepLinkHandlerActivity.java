/*
 * Turns an incoming link, either the custom scheme with host "deeplink" or a web URL, into one
 * in-app screen, and always finishes without showing UI of its own. onNewIntent first requires the
 * local database to be present and current. It then URL-decodes the data string, splits off the
 * query into mQueryParams and splits the path into padded parts. These go to
 * handleDeepLinkUrlScheme or handleHttpUrlScheme, whose do*Command helpers check ids against the
 * database and build a target intent. Every target is started through
 * startActivityPossiblyStartingApp, which adds any "qr" query value and routes through the launch
 * or permissions screen.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.database.DatabaseMigrationHandler;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

public class DeepLinkHandlerActivity extends Activity {
	private static final String LOG_TAG = DeepLinkHandlerActivity.class.getSimpleName();
	
	/**
	 * Query parameters of the intent being processed, with lower-cased keys. It is filled in
	 * onNewIntent before any command runs, and is read later by handleHttpUrlScheme and
	 * addQrParameterToIntentIfRequired.
	 */
	private HashMap<String, String> mQueryParams = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		
        super.onCreate(savedInstanceState);
        // The launch intent is routed through the same handler as later links, so a first open and
        // a repeat delivery take one path.
        onNewIntent( getIntent() );
    }
	
    //Called when a link is opened
    @Override
    protected void onNewIntent(Intent intent) {
		Log.d(LOG_TAG, "onNewIntent");
		
		//Check if database is initialised
		boolean isDatabaseInitialised = false;
		// The database counts as usable only if its file exists, is at least 1000000 bytes and
		// DatabaseMigrationHandler reports no format update. Any exception along the way also
		// counts as unusable.
		try {
			File DbFile = FiveFishDatabaseHelper.getDatabaseFile();
			if ( ! DbFile.exists() ) {
				Log.e(LOG_TAG, "Database file does not exist");
				isDatabaseInitialised = false;
			}
			else if ( ! ( DbFile.length() >= 1000000 ) ) {
				Log.e(LOG_TAG, "Database file is < 1000000 bytes");
				isDatabaseInitialised = false;
			}
			else {
				isDatabaseInitialised = ! DatabaseMigrationHandler.isUpdateDbFormatRequired();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot access database: " + e.getLocalizedMessage() );
			isDatabaseInitialised = false;
		}

		// Without a usable database no id lookup can work, so the user gets a long toast and the
		// activity closes without routing.
		if ( ! isDatabaseInitialised ) {
			Toast.makeText(this.getApplicationContext(),
					getString(R.string.deep_link_cannot_be_launched_before_downloading_database),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		//Get action and data from intent
		final String action   = intent.getAction();
		final String fullData = intent.getDataString();

		//Check action and data
    	String QueryString = "";
		// Only an ACTION_VIEW intent that carries both an action and a data string is routed.
		// Anything else skips straight to finish().
		boolean ProcessIntent = true;
		if (action==null) {
			Log.w(LOG_TAG, "Action is missing");
			ProcessIntent = false;
		}
		else if (fullData==null) {
			Log.w(LOG_TAG, "Data is missing");
			ProcessIntent = false;
		}
		else if (!Intent.ACTION_VIEW.equals(action)) {
			Log.w(LOG_TAG, "Action " + action + " not recognized");
			ProcessIntent = false;
		}
		
		if ( ProcessIntent ) {
			//data: scheme: [0]=[scheme]: [1]=//[2]=host [3]=path
			Log.d(LOG_TAG, "data=" + fullData);
			//full data=5fish://deeplink/
			
			//decode the URL
			String decodedUrl = fullData; 
			try {
				// Decoding happens before the split, so an encoded '/' or '?' in the link becomes
				// a real separator. On a decode error the raw string is kept.
				decodedUrl = URLDecoder.decode(decodedUrl, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
			}
			
			//Split into the URL and the Query (parameters)
			String Url = decodedUrl;
            int Index = Url.indexOf('?');
            // A '?' at index 0 is not treated as a query start. Without a '?', QueryString stays
            // empty and getQueryParams returns an empty map.
            if ( Index > 0 ) {
            	QueryString = Url.substring(Index+1);
                Url = Url.substring(0, Index);
            }
			// Must run before any command, because every started intent reads mQueryParams for the
			// "qr" value.
			mQueryParams = getQueryParams(QueryString);

			//Split to path parts
			//The last part ensures that we have at least 9 parts
			String Parts[] = ( Url + "////////*" ).split("/");
			// The padding gives at least nine parts even for a bare "x:", and the final "*" stops
			// split from dropping the trailing empty strings. For example, the custom scheme with
			// host deeplink and path /language/123 splits to [scheme:, "", deeplink, language,
			// 123, "", ...]: index 2 is the host, 3 the command and 4 the parameter.
			String scheme = Parts[0];
			String hostname = Parts[2];
			
			//Remove ':' from end of scheme
			Log.d(LOG_TAG, "scheme=" + scheme);
			Log.d(LOG_TAG, "host  =" + hostname);
			// The split leaves the ':' on the scheme part, for example "https:", so it is removed
			// before the equality tests below.
			if (scheme.endsWith(":")) {
				scheme = scheme.substring(0, scheme.length() - 1);
			}
			
			//Process
			if ( scheme.equals("5fish") && hostname.equals("deeplink") && Parts[3].equalsIgnoreCase("bible") ) {
        		// A custom-scheme link whose first path part is "bible" uses the web path rules,
        		// so both link forms share one Bible parser. This test must come before the
        		// general deeplink branch.
        		handleHttpUrlScheme(hostname, Parts, QueryString);
			}
			else if ( scheme.equals("5fish") && hostname.equals("deeplink") ) {
        		handleDeepLinkUrlScheme(Parts);
			}
	    	else if ( scheme.startsWith("http") ) {
        		// Any scheme starting with "http" goes here, so both http and https are accepted.
        		// The host is passed on for the host-suffix test.
        		handleHttpUrlScheme(hostname, Parts, QueryString);
	    	}
			else {
				Log.e(LOG_TAG, "Unrecognized URL scheme");
			}
		}
		
		//Tidyup
		finish();
	}

	// "5fish://deeplink/[COMMAND]/[PARAM]
	private void handleDeepLinkUrlScheme(String[] parts) {

		// The command is matched case-insensitively. An empty command shows the home screen, and
		// an unknown one is retried as a bare id by performCommandBasedOnParamFormat.
		final String command;
    	String param;

		//Get command and param
		command = parts[3].trim();
		//Decode the parameter once more
		try {
			// The parameter gets a second decode because it may have been double-encoded. If that
			// decode fails, the once-decoded part is used as it is.
			param = URLDecoder.decode(parts[4], "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			param = parts[4];
		}
		Log.d(LOG_TAG, "command=" + command);
		Log.d(LOG_TAG, "param  =" + param);
		
		//Perform the command
		if (command.length() == 0) doShowHomeActivity();
		else if (command.equalsIgnoreCase("LANGUAGE")) {
			doLanguageCommand(  param.trim() );
		}
		else if (command.equalsIgnoreCase("LOCATION")) {
			// The parameter is first tried as a country code, for example "au" becomes "AU". If no
			// type-3 location matches, it is passed through as a raw location id.
			String LocationId = param.trim();
			LocationId = getLocationIdFromLocationCountryCode(LocationId.toUpperCase(Locale.US));
			if (LocationId==null) LocationId = param.trim();
			doLocationCommand(  LocationId  );
		}
		else if (command.equalsIgnoreCase("PROGRAM")) {
			doProgramCommand( param.trim(), false );
		}
		else if (command.equalsIgnoreCase("VIDEO")) {
			doProgramCommand( param.trim(), true );
		}
		else if (command.equalsIgnoreCase("SEARCH")) {
			// Only leading whitespace is removed from search text, so trailing spaces reach
			// SearchActivity.
			doSearchCommand( Utility.trimLeft(param) );
		}
		else if (command.equalsIgnoreCase("JESUSFILM")) {
			doJfVideoCommand( param.trim() );
		}
		else {
			// The command text itself is treated as the parameter, so a path such as /2746 under
			// the deeplink host opens language 2746.
			if ( ! performCommandBasedOnParamFormat( command ) ) {
				Log.w(LOG_TAG, "Unrecognized command");
				doShowHomeActivity();
			}
		}
	}

	/**
	 * Branches are tried in a fixed order: the Bible host suffix, a "bible" path, a "lumo" path, a
	 * program id anywhere in the path, then single-segment and multi-segment forms. Each
	 * successful handler returns early. Every failure falls through to the warning and the home
	 * screen at the end.
	 */
	private void handleHttpUrlScheme( String hostname, String[] parts, String QueryString ) {
        
        //Get parts
        String part1 = parts[3].trim();
        String part2 = parts[4].trim();
        String part3 = parts[5].trim();
        String part4 = parts[6].trim();
        String part5 = parts[7].trim();
        String part6 = parts[8].trim();
        Log.d(LOG_TAG, "part1=" + part1);
        Log.d(LOG_TAG, "part2=" + part2);
        Log.d(LOG_TAG, "part3=" + part3);
        Log.d(LOG_TAG, "part4=" + part4);
        Log.d(LOG_TAG, "part5=" + part5);
        Log.d(LOG_TAG, "part6=" + part6);
        
        // The whole query string must equal one of the two forms exactly. "audio_type=audio_drama"
        // maps to "D" and "audio_type=audio" to "N"; any other query, including one with extra
        // parameters, gives "" and leaves the choice to the database default.
        if ( hostname.toLowerCase().endsWith("bible.is") ) {
        	//'bible.is' host:       https://bible.is/[DbpLanguageId][DbpVersionId]/[BookId]/[ChapterNumber]/               audio_type=[audio_type]
        	if ( doBibleCommand("", part1,part2,part3, QueryString.equalsIgnoreCase("audio_type=audio_drama") ? "D" : (QueryString.equalsIgnoreCase("audio_type=audio") ? "N" : "") ) ) return;
        }
        else if ( part1.equalsIgnoreCase("bible") ) {
        	//'bible' path: /bible/[GrnLanguageId]/[[DbpLanguageId][VersionId]]/[BookId]/[ChapterNumber]/[audio type]
        	if ( isAllDigits(part2) ) {
        		// A numeric second part is a language id. With nothing after it, the link opens
        		// that language. Otherwise the third part is the Bible id, and the fourth to sixth
        		// parts are book, chapter and audio type.
        		if ( part3.length()==0 ) {
        			if ( doLanguageCommand(part2) ) return;
        		}
        		else {
        			if ( doBibleCommand(part2, part3,part4,part5, part6) ) return;
        		}
        	}
        	else {
    			// With no numeric language id, the parts shift left by one, so the second part is
    			// already the Bible id.
    			if ( doBibleCommand("", part2,part3,part4, part5) ) return;
        	}
        }
        else if ( part1.equalsIgnoreCase("lumo") ) {
        	//'lumo' path:         /lumo/[DbpLanguageId][DbpVersionId]
        	if ( doDbpVideoBibleCommand(part2) ) return;
        }
    	else if ( getProgramIdFromUrlParts(part1,part2,part3,part4,part5) != null ) {
    		//Last non-empty path part starts with a program id: a letter followed by 5 digits
		    String programId = getProgramIdFromUrlParts(part1,part2,part3,part4,part5);
		    // For example, a last part "V12345-title" gives "V12345": 'V' marks a video and
		    // "12345" is passed as the program id. Any other leading letter means audio.
		    boolean is_video = ( programId.charAt(0)=='V' );
       		doProgramCommand(programId.substring(1), is_video);
       		return;
       	}
    	else {
        	// Single-segment paths are handled here. Names such as "apps" or "why" are matched
        	// before the general letter rules below, which would otherwise send them to the
        	// countries list.
        	if ( part2.length()==0 ) {
        		if ( part1.length()==0 ) {
        			//Root path
            		doShowHomeActivity();
            		return;
        		}
        		else if ( part1.equalsIgnoreCase("apps") ) {
        			doShowHomeActivity();
            		return;
        		}
        		else if ( part1.equalsIgnoreCase("why") ) {
        			doShowAboutActivity();
        			return;
        		}
        		else if ( part1.equalsIgnoreCase("contact") ) {
        			doShowContactActivity();
        			return;
        		}
        		else if ( part1.equalsIgnoreCase("privacy") ) {
        			doShowPrivacyPage();
        			return;
        		}
        		else if ( part1.equalsIgnoreCase("search") ) {
        			String searchText = null;
        			if (mQueryParams!=null) searchText = mQueryParams.get("s");
        			if (searchText!=null) {
        				doSearchCommand(  searchText  );
        				return;
        			}
        		}
        		else if ( mQueryParams!=null && mQueryParams.get("qr")!=null ) {
        			//Example: /eng?share=whatsapp&qr=1
                	if ( isLanguageCode(part1) ) {
                		// For example, "bA5" maps to 1296*1 + 36*10 + 5 = 1661 through intCode,
                		// and the language is opened if id 1661 exists.
                		if ( doLanguageCommand( "" + intCode(part1) ) ) return;
                	}
                	else if ( isLocationCode(part1) ) {
                		// Only the last two characters are used as the country code, so a prefixed
                		// code such as "3au" looks up "au".
                		String LocationId = getLocationIdFromLocationCountryCode( part1.substring( part1.length()-2 ) );
                		if (LocationId!=null) {
                			if ( doLocationCommand(LocationId) ) return;
                		}
                	}
                	else if ( isProgramCode(part1) ) {
                		if ( doProgramCommand( "" + intCode(part1), false ) ) return;
                	}
                	else if ( isIso(part1) ) {
                		// For example, "eng?qr=1" fails the language, location and program code
                		// tests, because its second letter is lower case and it has no digit
                		// prefix, so it is looked up as a lower-case ISO code.
                		String LangId = getLanguageIdFromIsoCode( part1 );
                		if (LangId!=null) {
                			if ( doLanguageCommand(LangId) ) return;
                		}
                	}
        		}
        		else if ( part1.length()==2 && Character.isLetter(part1.charAt(0)) && Character.isLetter(part1.charAt(1)) ) {
					//Example: /au
        			String LocationId = getLocationIdFromLocationCountryCode(part1.toUpperCase(Locale.US));
        			// An unknown two-letter code is not handled here and falls through to the home
        			// screen.
        			if (LocationId != null) {
        				doLocationCommand( LocationId );
        				return;
        			}
				}
        		else if ( part1.length() > 2 && Character.isLetter(part1.charAt(0)) && Character.isLetter(part1.charAt(1)) ) {
					//Example: /australia
        			doCountriesCommand();
        			return;
				}
        		else if ( isAllDigits(part1) ) {
					//Example: /2746
        			doLanguageCommand( part1 );
        			// The language command's result is ignored here, so an unknown numeric id
        			// shows its toast and no other screen is started.
        			return;
				}
        	}
        	else if ( part3.length()==0 ) {
            	//Second path part is the language id
        		if ( doLanguageCommand(  part2  ) ) return;
        	}
        	else if ( part3.length()>1 ) {
        		//Third path part is the program id, prefixed by a type letter ('V' for video)
        		boolean is_video = ( part3.charAt(0)=='V' );
        		// Here the path has two or more parts: the second part is ignored and the third
        		// carries the type letter and program id. A third part of exactly one character is
        		// not handled and falls through.
        		if ( doProgramCommand(  part3.substring(1), is_video  ) ) return;
        	}
    	}
		// Reached by every branch that did not return, including lookups that failed after showing
		// their own toast.
		Log.w(LOG_TAG, "Unrecognized command");
		doShowHomeActivity();
	}
	
	/**
	 * Only lower case is tested for the last two characters, so digits, upper case and symbols
	 * such as '-' are all accepted there.
	 */
	private boolean isLanguageCode(String code) {
		//Language codes have 3 letters, with first in lower case
		if ( code.length() != 3) return false;
		return ( Character.isLowerCase(code.charAt(0)) && ! Character.isLowerCase(code.charAt(1)) && ! Character.isLowerCase(code.charAt(2)) );
	}

	private boolean isProgramCode(String code) {
		//Program codes have 3 letters, with first in upper case
		if ( code.length() != 3) return false;
		return ( Character.isUpperCase(code.charAt(0)) );
	}

	/**
	 * For example, "au" and "3au" qualify, while "a1" and "aus" do not. A length below 2 would
	 * fail the charAt index, but callers only pass three-character codes.
	 */
	private boolean isLocationCode(String code) {
		//Location codes have 2, or 3 letters, with the two last not digits
		//If have 3 chars, then must start with a digit
		boolean HasLocationPrefix = false;
		if ( code.length() == 3) HasLocationPrefix = Character.isDigit(code.charAt(0));
		return (
			( code.length() == 2 || HasLocationPrefix )
			&& ! Character.isDigit(code.charAt(code.length()-2))
			&& ! Character.isDigit(code.charAt(code.length()-1))
		);
	}

	private boolean isIso(String code) {
		//ISO639-3 codes have 3 letters, all in lower case
		if ( code.length() != 3) return false;
		return ( Character.isLowerCase(code.charAt(0)) && Character.isLowerCase(code.charAt(1)) && Character.isLowerCase(code.charAt(2)) );
	}

	/**
	 * Expects at least three characters, and only the first three are used. '-' maps to 62 and
	 * digits to 0–9. An upper-case letter maps to 10–35, or to 0–25 when it opens a program code.
	 * A lower-case letter maps to 0–25 in the first position and to 36–61 elsewhere. A language
	 * code is read in base 36 and every other code in base 63: for example, "B3x" gives 3969*1 +
	 * 63*3 + 59 = 4217.
	 */
	private int intCode( String strCode ) {
		//Convert to letter indices
    	int [] codes = new int [3];
		for (int i=0; i<3; i++) {
			//Get the char
			int c = (int) strCode.charAt(i);
			//Convert to index
			if      (c == 45 ) c = 62;
			else if (c <  58 ) c = c - 48;
			else if (c <  91 ) {
				// isProgramCode only looks at the first character, so this applies only to the
				// leading letter of a code that starts upper case.
				if ( isProgramCode(strCode) && i==0 )
					c = c - 65;
				else
					c = c - 55;
			}
			else {
				// Position 0 gets the compact 0–25 range because the code tests read the first
				// character's case separately.
				if ( i==0 )
					c = c - 97;
				else
					c = c - 61;
			}
			//Save it
			codes[i] = c;
		}
		//Calculate number
		if ( isLanguageCode(strCode) )
			return 1296*codes[0] + 36*codes[1] + codes[2];
		else
			return 3969*codes[0] + 63*codes[1] + codes[2];
	}

	/**
	 * Returns true whenever something was started, including the home screen after a bad
	 * two-letter country code. False leaves the caller to log and show the home screen.
	 */
	private boolean performCommandBasedOnParamFormat( String Param ) {
		if ( Param.length() > 0 ) {
			if ( isAllDigits(Param) ) {
				if ( doLanguageCommand(  Param  ) ) return true;
			}
			else if ( ( Param.length() > 1 ) && Character.isLetter(Param.charAt(0)) && Character.isDigit(Param.charAt(1)) ) {
				//Program id prefixed by a type letter ('V' for video)
				boolean is_video = ( Param.charAt(0)=='V' );
				if ( doProgramCommand(  Param.substring(1), is_video  ) ) return true;
			}
			else if ( Param.length()==2 && Character.isLetter(Param.charAt(0)) && Character.isLetter(Param.charAt(1)) ) {
				//Example: au
				String LocationId = getLocationIdFromLocationCountryCode( Param.toUpperCase(Locale.US) );
				if (LocationId != null) {
					doLocationCommand( LocationId );
					return true;
				}
				else {
					// An unknown country code gets a short toast plus the home screen, and counts
					// as handled so the caller does not show home a second time.
					Toast.makeText(this.getApplicationContext(), getString(R.string.bad_country_code), Toast.LENGTH_SHORT).show();
					//Change command to home activity
					doShowHomeActivity();
					return true;
				}
			}
			else if ( Param.length() > 2 && Character.isLetter(Param.charAt(0)) && Character.isLetter(Param.charAt(1)) ) {
				//Example: australia
				doCountriesCommand();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The id length picks the source. For 6 or 7 characters, the first three are the language and
	 * the rest the version; exactly 16 characters is a whole Bible id. Any other length returns
	 * false, so the caller falls back.
	 */
	private boolean doBibleCommand(final String grnLanguageId, final String dbpLanguageIdAndVersionId, final String dbpBookId, final String dbpChapterNumber, final String dbpAudioType) {
		if ( dbpLanguageIdAndVersionId.length() == 6 || dbpLanguageIdAndVersionId.length() == 7 ) {
			return doDbpBibleCommand(grnLanguageId, dbpLanguageIdAndVersionId, dbpBookId, dbpChapterNumber, dbpAudioType);
		}
		else if ( dbpLanguageIdAndVersionId.length() == 16 ) {
			return doDblBibleCommand(grnLanguageId, dbpLanguageIdAndVersionId, dbpBookId, dbpChapterNumber);
		}
		return false;
	}

	/**
	 * Language and version ids are upper-cased before use, so links are case-insensitive for them.
	 * This method always returns true.
	 */
	private boolean doDbpBibleCommand(final String grnLanguageId, final String dbpLanguageIdAndVersionId, final String dbpBookId, final String dbpChapterNumber, final String dbpAudioType) {
    	final String dbpLanguageId = dbpLanguageIdAndVersionId.substring(0,3).toUpperCase();
    	final String dbpVersionId = dbpLanguageIdAndVersionId.substring(3).toUpperCase();
    	
    	//Sort out different variants
    	String dbpBookId1 = dbpBookId;
    	String dbpChapterNumber1 = dbpChapterNumber;
    	String dbpAudioType1 = dbpAudioType;
    	// Accepts shortened links where the audio letter moves left. "/ABCDEF/JHN/D" becomes book
    	// JHN with no chapter, and the next step turns "/ABCDEF/N" into no book and no chapter.
    	if ( dbpAudioType1.length() == 0 && (dbpChapterNumber.equalsIgnoreCase("D") || dbpChapterNumber.equalsIgnoreCase("N") ) ) {
    		dbpChapterNumber1 = "";
    		dbpAudioType1 = dbpChapterNumber;
    	}
    	
    	//Check book id is D or N
    	if ( dbpAudioType1.length() == 0 && dbpChapterNumber1.length() == 0 && (dbpBookId1.equalsIgnoreCase("D") || dbpBookId1.equalsIgnoreCase("N") ) ) {
    		dbpChapterNumber1 = "";
    		dbpAudioType1 = dbpBookId;
    		dbpBookId1 = "";
    	}

    	boolean isDramaRequired = false;
    	// Only a single character counts as an audio type, case-insensitively. Any other single
    	// character, or a longer value, uses the database default from getDefaultDramaForBible.
    	if ( dbpAudioType1.length()==1 ) {
    		dbpAudioType1 = dbpAudioType1.toUpperCase();
    		switch (dbpAudioType1) {
				case "D":
					isDramaRequired = true;
					break;
				case "N":
					isDramaRequired = false;
					break;
				default:
					isDramaRequired = getDefaultDramaForBible(dbpLanguageId, dbpVersionId);
					break;
    		}
    	}
    	else {
        	isDramaRequired = getDefaultDramaForBible(dbpLanguageId, dbpVersionId);
    	}

    	//Prepare and start intent
		Intent intent = new Intent(DeepLinkHandlerActivity.this, DbpViewerActivity.class);
		intent.putExtra("DbpLanguageId", dbpLanguageId);
		intent.putExtra("DbpVersionId",  dbpVersionId);
		intent.putExtra("DbpIsDrama",    isDramaRequired);
    	// Empty values are left out of the intent, so the viewer can tell a missing book or
    	// chapter from an empty string.
    	if ( grnLanguageId.length()>0 )       intent.putExtra("GrnLanguageId", grnLanguageId);
		if ( dbpBookId1.length()>0 )          intent.putExtra("BookId", dbpBookId1);
		if ( dbpChapterNumber1.length()>0 )   intent.putExtra("ChapterNumber", dbpChapterNumber1);
		startActivityPossiblyStartingApp( intent );

		return true;
	}
	
	/**
	 * Chapter "intro" becomes "0" so the viewer opens the book's introduction. The Bible id is
	 * passed unchanged, without upper-casing.
	 */
	private boolean doDblBibleCommand(final String grnLanguageId, final String dblBibleId, final String bookId, final String chapterNumber ) {

		//Sort out the chapter number
		final String chapterNumberToUse;
		if ( chapterNumber.equalsIgnoreCase("intro") )
			chapterNumberToUse = "0";	//Return first chapter of book to display introduction
        else
        	chapterNumberToUse = chapterNumber;

    	//Prepare and start intent
		Intent intent = new Intent(DeepLinkHandlerActivity.this, DbpViewerActivity.class);
		intent.putExtra("DblBibleId", dblBibleId);
		if ( grnLanguageId.length()>0 )    intent.putExtra("GrnLanguageId", grnLanguageId);
		if ( bookId.length()>0 )           intent.putExtra("BookId", bookId);
		if ( chapterNumberToUse.length()>0 )   intent.putExtra("ChapterNumber", chapterNumberToUse);
		startActivityPossiblyStartingApp( intent );

		return true;
	}
	
	/**
	 * The first three characters are the language id and the rest the version id, passed
	 * unchanged. An id shorter than six characters gives a toast and false, so the caller shows
	 * the home screen.
	 */
	private boolean doDbpVideoBibleCommand(final String DbpVideoBibleId) {
		Log.d(LOG_TAG, "doDbpVideoBibleCommand");
		Intent intent = new Intent(DeepLinkHandlerActivity.this, DbpVideoDetailActivity.class);
		if (DbpVideoBibleId.length() >= 6) {
			final String DbpLanguageId = DbpVideoBibleId.substring(0,3);
			final String DbpVersionId  = DbpVideoBibleId.substring(3);
			intent.putExtra("DbpLanguageId", DbpLanguageId);
			intent.putExtra("DbpVersionId",  DbpVersionId );
			startActivityPossiblyStartingApp( intent );
		}
		else {
			Log.w(LOG_TAG, "BibleId is too short: " + DbpVideoBibleId);
			Toast.makeText(this.getApplicationContext(), getString(R.string.bad_version_id), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	private boolean doCountriesCommand() {
		Log.d(LOG_TAG, "doCountriesCommand");
		Intent intent = new Intent(DeepLinkHandlerActivity.this, FindCountryActivity.class);
		startActivityPossiblyStartingApp( intent );
		return true;
	}
	
	/**
	 * The id is normalised by FileLayoutCreator.stripLeadingZeroes, and the normalised value must
	 * be a grn_language_id in Languages. Otherwise a toast is shown and false is returned.
	 */
	private boolean doLanguageCommand(String LanguageId) {
   		String Id = FileLayoutCreator.stripLeadingZeroes(LanguageId);
   		Log.d(LOG_TAG, "doLanguageCommand with param=" + Id);
   		if ( Utility.recordExists("Languages", "grn_language_id=?", Id) ) {
   			Intent intent = new Intent(DeepLinkHandlerActivity.this, MyLibraryActivity.class);
   			intent.putExtra("LanguageId", Id );
   			startActivityPossiblyStartingApp(intent);
   			return true;
   		}
   		else {
			Log.w(LOG_TAG, "Language does not exist in database: " + Id);
      		Toast.makeText(this.getApplicationContext(), getString(R.string.bad_language_id), Toast.LENGTH_SHORT).show();
      		return false;
		}
	}

	/**
	 * A non-empty id must exist in Location, or a toast is shown and false is returned.
	 */
	private boolean doLocationCommand(String LocationId) {
   		Log.d(LOG_TAG, "doLocationCommand with param=" + LocationId);
		if ( LocationId.length()>0 ) {
        	if ( Utility.recordExists("Location", "grn_location_id=?", LocationId) ) {
				Intent intent = new Intent(DeepLinkHandlerActivity.this, FindLanguageActivity.class);
				intent.putExtra("LocationId", LocationId);
				startActivityPossiblyStartingApp(intent);
				return true;
        	}
	   		else {
	      		Toast.makeText(this.getApplicationContext(), getString(R.string.bad_country_code), Toast.LENGTH_SHORT).show();
	      		return false;
			}
			
		}
		// An empty id skips the database check and still opens the language finder, with an empty
		// LocationId extra.
		Intent intent = new Intent(DeepLinkHandlerActivity.this, FindLanguageActivity.class);
		intent.putExtra("LocationId", LocationId);
		startActivityPossiblyStartingApp(intent);
		return true;
	}
	
	private boolean doJfVideoCommand(String VideoId) {
   		Log.d(LOG_TAG, "doJfVideoCommand with param=" + VideoId);
		Intent intent = new Intent(DeepLinkHandlerActivity.this, JFVideoDetailActivity.class);
		intent.putExtra("ProgramId", VideoId);
		startActivityPossiblyStartingApp(intent);
		return true;
	}

	/**
	 * The id is checked against each family in turn: DBP ids first, then DBL ids, then rows in the
	 * Programs table. Only ids in the third group are checked against the database, and an unknown
	 * one gives the version toast and false.
	 */
	private boolean doProgramCommand(String ProgramId, boolean isVideoProgram) {
   		Log.d(LOG_TAG, "doProgramCommand with param=" + ProgramId + " isVideoProgram=" + isVideoProgram);
   		
   		Intent intent;
   		// A DBP id goes to the video screen when either the link asked for video or the id itself
   		// marks video. Otherwise it opens the text viewer with the drama flag taken from the id.
   		if ( DbpCommon.isDbpProgramId(ProgramId) ) {
   			if ( isVideoProgram || DbpCommon.getDbpIsVideoFromProgramId(ProgramId) ) {
   				intent = new Intent(DeepLinkHandlerActivity.this, DbpVideoDetailActivity.class);
   				intent.putExtra("DbpLanguageId", DbpCommon.getDbpLanguageIdFromProgramId(ProgramId) );
   				intent.putExtra("DbpVersionId",  DbpCommon.getDbpVersionIdFromProgramId(ProgramId) );
   			}
   			else {
   				intent = new Intent(DeepLinkHandlerActivity.this, DbpViewerActivity.class);
   				intent.putExtra("DbpLanguageId", DbpCommon.getDbpLanguageIdFromProgramId(ProgramId) );
   				intent.putExtra("DbpVersionId",  DbpCommon.getDbpVersionIdFromProgramId(ProgramId) );
   				intent.putExtra("DbpIsDrama",    DbpCommon.getDbpIsDramaFromProgramId(ProgramId) );
   			}
   		}
   		else if ( DblCommon.isDblProgramId(ProgramId) ) {
   			intent = new Intent(DeepLinkHandlerActivity.this, DbpViewerActivity.class);
   			intent.putExtra("DblBibleId", DblCommon.getDblBibleIdFromProgramId(ProgramId) );
   		}
   		else {
   			// For a known program, the video flag from the link alone picks the screen. Video ids
   			// are rewritten through GrnVideoDetailActivity.makeGrnVideoProgramId first.
   			if ( Utility.recordExists("Programs", "grn_program_id=?", ProgramId) ) {
   				if (isVideoProgram) {
   					intent = new Intent(DeepLinkHandlerActivity.this, GrnVideoDetailActivity.class);
   					intent.putExtra("ProgramId", GrnVideoDetailActivity.makeGrnVideoProgramId(ProgramId) );
   				}
   				else {
   		   			intent = new Intent(DeepLinkHandlerActivity.this, ProgramDetailActivity.class);
   		   			intent.putExtra("ProgramId", ProgramId );
   		   		}
   			}
   			else {
           		Toast.makeText(this.getApplicationContext(), getString(R.string.bad_version_id), Toast.LENGTH_SHORT).show();
           		return false;
   			}
       	}

   		startActivityPossiblyStartingApp(intent);
   		return true;
	}

	private boolean doSearchCommand(String SearchText) {
   		Log.d(LOG_TAG, "doSearchCommand with param=" + SearchText);
		Intent intent = new Intent(DeepLinkHandlerActivity.this, SearchActivity.class);
		intent.putExtra("SearchText", SearchText);
		startActivityPossiblyStartingApp(intent);
		return true;
	}

	private void doShowAboutActivity() {
		Intent intent = new Intent(DeepLinkHandlerActivity.this, AboutActivity.class);
		startActivityPossiblyStartingApp(intent);
	}
	
	private void doShowContactActivity() {
		Intent intent = new Intent(DeepLinkHandlerActivity.this, ContactActivity.class);
		startActivityPossiblyStartingApp(intent);
	}
	
	private void doShowHomeActivity() {
		Intent intent = new Intent(DeepLinkHandlerActivity.this, IntroActivity.class);
		startActivityPossiblyStartingApp(intent);
	}

	/**
	 * An external browser view is started directly, not through startActivityPossiblyStartingApp,
	 * so no QR extra is added and playback is not stopped.
	 */
	private void doShowPrivacyPage() {
		String url = "https://app-site.example/en/privacy";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Every in-app target is wrapped rather than started directly. A running app has its playback
	 * stopped and its task stack replaced by LaunchActivity carrying the target. A fresh start
	 * goes through PermissionsActivity, which receives the target as its after-start extra.
	 */
	@SuppressLint("InlinedApi")
	private void startActivityPossiblyStartingApp(Intent intentToStart) {
		//Check if additional items exist in the QR
		addQrParameterToIntentIfRequired( intentToStart );

		//Check if the app was already running
		if ( Utility.wasAppAlreadyRunning( this ) ) {
			//Stop playback, then launch the activity
			playbackServiceStopPlayback();
			// The target rides as an extra on LaunchActivity. CLEAR_TASK with NEW_TASK discards
			// the existing back stack, so Back does not return to screens open before the link.
			Intent launchIntent = new Intent(DeepLinkHandlerActivity.this, LaunchActivity.class);
			launchIntent.putExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH, intentToStart);

			//Clear the existing activity stack and launch in a new task
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
		}
		else {
			//Launch the permissions Activity, then the intent
			Intent launchIntent = new Intent(DeepLinkHandlerActivity.this, PermissionsActivity.class);
			// The extra key comes from LaunchActivity even though PermissionsActivity is the
			// receiver, so both classes must agree on this key.
			launchIntent.putExtra(LaunchActivity.EXTRA_INTENT_AFTER_APP_START, intentToStart);
			startActivity(launchIntent);
		}
	}
	
	/**
	 * Stop playback goes through PlaybackService.passIntentToService as an action string, so the
	 * receiving service must match this exact action.
	 */
	private void playbackServiceStopPlayback() {
		Context context = getApplicationContext();
		Intent serviceIntent = new Intent(context, PlaybackService.class);
		serviceIntent.setAction("net.landerio.fivefishv2.playbackservice.STOP_PLAYBACK");
		PlaybackService.passIntentToService( this, context, serviceIntent );
	}

	/**
	 * An empty string is not all digits. Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	private boolean isAllDigits(String Text) {
		if ( Text.length()==0 ) return false;
		for (int i=0; i<Text.length(); i++) {
			if ( ! Character.isDigit(Text.charAt(i)) ) return false;
		}
		return true;
	}

	/**
	 * Returns the drama flag of the matching non-video DbpVersions row, preferring drama because
	 * is_drama is sorted descending. Returns false when no row matches or the query fails. The
	 * database is opened under the helper's lock and closed in finally.
	 */
	private boolean getDefaultDramaForBible(String DbpLanguageId, String DbpVersionId) {
		boolean result = false;
		FiveFishDatabaseHelper DbHelper = new FiveFishDatabaseHelper();
	    synchronized ( DbHelper.getDbLock() ) {
			// version_id is stored as language id and version id joined, for example "ABC" + "DEF"
			// is matched as "ABCDEF".
			final String qIsDrama = "SELECT is_drama FROM DbpVersions WHERE version_id=? AND IFNULL(has_video,0)=0 ORDER BY 1 DESC LIMIT 1";
	        SQLiteDatabase db=DbHelper.getReadableDatabase();
	        try {
				try {
					Cursor c = db.rawQuery(qIsDrama, new String[] {DbpLanguageId+DbpVersionId} );
					if (c.moveToFirst() ) {
						result = ( c.getInt( 0 ) != 0 ? true : false );
					}
					c.close();
		    	}
		    	catch (SQLException e) {
		    		Log.d(LOG_TAG, "getLocationIdFromLocationCountryCode: error:" + e.getLocalizedMessage());
		    	}
	        } finally {
                db.close();
            }
	    }
		return result;
	}
	
	/**
	 * Matches case-insensitively by lower-casing both sides, and returns the first grn_language_id
	 * found or null. Unlike the other lookups, it takes its lock from getDbLockFromMainThread.
	 */
	private String getLanguageIdFromIsoCode(String IsoCode) {
		String result = null;
		final FiveFishDatabaseHelper DbHelper = new FiveFishDatabaseHelper();
	    synchronized ( DbHelper.getDbLockFromMainThread() ) {
			final String LanguageIdQuery = "SELECT grn_language_id FROM view_iso_and_macro_languages WHERE LOWER(iso_code)=?";
	        SQLiteDatabase db = DbHelper.getReadableDatabase();
	        try ( Cursor cursor = db.rawQuery(LanguageIdQuery, new String[] {IsoCode.toLowerCase(Locale.US)} ) ) {
				if (cursor.moveToFirst() ) {
					result = cursor.getString( 0 );
				}
		    } catch (SQLException e) {
		        Log.d(LOG_TAG, "getLanguageIdFromIsoCode: error:" + e.getLocalizedMessage());
		    } finally {
		    	db.close();
	        }
	    }
		return result;
	}
	
	/**
	 * Only location_type 3 rows are searched. Both sides are upper-cased, and the first matching
	 * grn_location_id is returned, or null when none matches or SQL fails.
	 */
	private String getLocationIdFromLocationCountryCode(String LocationCountryCode) {
		String result = null;
		final FiveFishDatabaseHelper DbHelper = new FiveFishDatabaseHelper();
	    synchronized ( DbHelper.getDbLock() ) {
			final String LocationIdQuery = "SELECT grn_location_id FROM Location WHERE location_type=3 AND UPPER(country_code)=?";
	        SQLiteDatabase db = DbHelper.getReadableDatabase();
	        try ( Cursor cursor = db.rawQuery(LocationIdQuery, new String[] {LocationCountryCode.toUpperCase(Locale.US)} ) ) {
				if (cursor.moveToFirst() ) {
					result = cursor.getString( 0 );
				}
		    } catch (SQLException e) {
		        Log.d(LOG_TAG, "getLocationIdFromLocationCountryCode: error:" + e.getLocalizedMessage());
		    } finally {
		    	db.close();
	        }
	    }
		return result;
	}

	/**
	 * Takes the last non-empty part among the first five, not all six. That part must start with a
	 * letter followed by five digits. Only the first six characters are returned, so trailing text
	 * such as a title is dropped.
	 */
	private String getProgramIdFromUrlParts(String part1, String part2, String part3, String part4, String part5) {
		String result;
		if      ( part5.length()>0 ) result = part5;
		else if ( part4.length()>0 ) result = part4;
		else if ( part3.length()>0 ) result = part3;
		else if ( part2.length()>0 ) result = part2;
		else if ( part1.length()>0 ) result = part1;
		else return null;
		// The length check comes first so that substring(1,6) is never out of range.
		if ( 	result.length() < 6
			|| ! Character.isLetter(result.charAt(0))
			|| ! TextUtils.isDigitsOnly(result.substring(1,6))
		) {
			return null;
		}
		return result.substring(0,6);
	}

	/**
	 * Keys are lower-cased, values kept as they are, and a later duplicate key replaces an earlier
	 * one. Pairs without '=' or with an empty key are dropped; "a=" gives "a" mapped to an empty
	 * value.
	 */
	private HashMap<String, String> getQueryParams(String query) {
		HashMap<String, String> variables = new HashMap<>();
		String pairs[] = query.split(Pattern.quote("&"));
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			if ( idx > 0 && idx < pair.length() ) {
				variables.put( pair.substring(0,idx).toLowerCase(), pair.substring(idx + 1) );
			}
		}
		return variables;
	}

	/**
	 * Because keys were lower-cased, both "qr" and "QR" in the link are found. The value is copied
	 * to the target intent under "QR".
	 */
	private void addQrParameterToIntentIfRequired(Intent intent) {
		String QrValue = mQueryParams.get("qr");
		if ( QrValue != null ) {
			intent.putExtra("QR", QrValue);
		}
	}

}
