/*
 * Keeps localized key/value entries, each with an optional draft text, in one SQLite file per
 * language code inside an app-specific folder of the private "Sydalio" directory, and tracks which
 * language codes have files there. Construction finds and reads the bundled settings JSON, takes
 * the app id from it, fixes the database path pattern, and writes any bundled entries into a group
 * named "main". Later updates arrive as server JSON, either as a parsed object or as a token
 * stream, and rewrite a group only when its incoming version is higher than the stored one. Stores
 * are reached through openDatabase, which caches one store per language code, and each caller
 * locks the store object around its use. After each update the set of known languages is extended
 * from the file names in the app folder.
 */
package com.sydalio.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sydalio.android.util.JsonStreamReader;
import com.sydalio.android.util.JsonToken;

/**
 * Caches localized entries as one SQLite file per language under the app's private "Sydalio"
 * directory. It is loaded from bundled settings at construction and updated from server responses.
 */
final class LocalizationCache
{
	/**
	 * Becomes true as soon as "app.sydalio" is found, before it is read or parsed, so a true value
	 * does not mean appId or the entries were loaded.
	 */
	boolean settingsLoaded = false;
	
	/**
	 * Read from the settings "_id" field; it also names the subfolder that holds the language
	 * files.
	 */
	String appId;
	String apiSecret;
    String baseLanguage;
	
	/**
	 * One store per language code, filled lazily by openDatabase; the shown code only adds to it.
	 */
	HashMap<String, EntryStore> databases = new HashMap<String, EntryStore>();
	/**
	 * Language codes taken from the file names in the app folder; entries are only added, and
	 * hasLanguage reads it.
	 */
	HashSet<String> languages = new HashSet<String>();
	/**
	 * Starts at -1 so that any "__v" of 0 or more counts as newer; for example a first response
	 * with "__v" 3 sets version to 3 and applies its flags.
	 */
	int version = -1;
	boolean collectMissingEnabled = false;
	boolean draftModeEnabled = false;
	private File directory;
	/**
	 * Format string with one %s for the language code, e.g. ".../abc/%s.sqlite".
	 */
	String databasePathPattern;
	String appDirectory;
	
	/**
	 * Settings are looked up in this order: the manifest meta-data name or "sydalio_settings",
	 * then a raw resource of that name, then an asset named with ".sydalio" appended. With none
	 * found, the cache stays unloaded.
	 */
	LocalizationCache(Context context) 
	{
		InputStream settingsInputStream;
		
		// Android's getDir returns the app's private directory for this name, with "app_" prefixed
		// to the folder name.
		directory = context.getDir("Sydalio", Context.MODE_PRIVATE);
		
		if(!directory.exists())
			directory.mkdirs();
		
		// Stays null unless the manifest meta-data supplies a name, which selects the default
		// below.
		String settingsFileName = null;
		
		// Any failure while reading the meta-data is logged at debug level only, and loading goes
		// on with the default name.
		try	
		{
			PackageManager manager = context.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);  
			
			if (info.metaData != null)
			{
				settingsFileName = info.metaData.getString("SydalioSettingsFilename");
				if (settingsFileName != null) {
					SydalioLogger.info("Sydalio Setting found : %s value : %s", "SydalioSettingsFilename", settingsFileName);
				}
			}
		}
		catch (Exception ex)
		{
			SydalioLogger.debug("Error getting SettingsFile name. %s", ex.getMessage());
			settingsFileName = null;
		}
		
		if (settingsFileName == null)
		{
			settingsFileName = "sydalio_settings";
		}
		
		// getIdentifier returns 0 when no raw resource has this name, which switches to the asset
		// lookup.
		int source = context.getResources().getIdentifier(settingsFileName,  "raw", context.getPackageName());
		
		if (source == 0)
		{
			SydalioLogger.debug("Error 107 - Could not find %s file in raw folder!", settingsFileName);

			try {
				// With the default name the asset opened is "sydalio_settings.sydalio".
				settingsInputStream = context.getAssets().open(settingsFileName + ".sydalio");
				SydalioLogger.info("Sydalio Setting found : %s value : %s", "SydalioSettingsFilename", settingsFileName);
			} catch (IOException e) {
				SydalioLogger.error("Error 108 - Could not find %s file!", settingsFileName);
				// Returning here leaves settingsLoaded false and appId, appDirectory and
				// databasePathPattern null.
				return;
			}

		}else{
			settingsInputStream = context.getResources().openRawResource(source);
		}
		
		// After this step, loading only continues if "app.sydalio" exists in the cache directory.
		SettingsFiles.write(directory.getPath(), settingsInputStream, true);
		
		File file = new File(directory.getAbsolutePath() + File.separator + "app.sydalio");
		if (!file.exists()) 
		{
			SydalioLogger.error("Error 109 - Sydalio settings file missing or outdated! Please download the settings file for your app from the dashboard.");
			return;
		}
		
		// Set before the file is read, so the read and parse failures below still leave this true.
		settingsLoaded = true;
		
		String appInfoContent = null;
		
		FileInputStream settingsFileStream = null;
		try 
		{
			settingsFileStream = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(settingsFileStream));
			StringBuffer content = new StringBuffer();
			// Reads in chunks of 1024 chars; read returns -1 at end of stream, which ends the
			// loop. InputStreamReader is built without a charset, so the platform default decodes
			// the file.
			char [] buf = new char[1024];
			
			int len;
			
			try {
				while((len = reader.read(buf)) > 0){
					content.append(buf, 0, len);
				}

				appInfoContent = content.toString();
			} catch (IOException e) {	
				SydalioLogger.error("Error 110 - Error reading Settings File. %s", e.getLocalizedMessage(), e);
				return;
			}
		} 
		catch (FileNotFoundException e) 
		{
			SydalioLogger.error("Error 111 - Error reading Settings File. %s", e.getLocalizedMessage(), e);
			return;
		}
		finally
		{
			// This finally runs on every exit from the try, including the early returns, so the
			// file is released each time.
			if (settingsFileStream != null)
			{
				try {
					settingsFileStream.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		
		try 
		{
			JSONObject response = new JSONObject(appInfoContent);
			
			// getString throws JSONException when "_id" or "apiSecret" is missing, which skips
			// parseSettings and leaves appDirectory unset.
			appId = response.getString("_id");
			apiSecret = response.getString("apiSecret");
			// For appId "abc" the language files live in ".../abc" and the pattern becomes
			// ".../abc/%s.sqlite".
			appDirectory = directory.getAbsolutePath() + "/" + appId;
			databasePathPattern = appDirectory + "/%s.sqlite";
			
			parseSettings(response);
		} 
		catch (JSONException e) 
		{
			SydalioLogger.error("Error 112 - Could not parse Settings File. %s", e.getLocalizedMessage(), e);	
		}
		
		databasePathPattern = appDirectory + "/%s.sqlite";
	}
	
	/**
	 * Returns the cached store for a code, or builds one when createNew is true or its file
	 * already exists. When neither holds, null is returned and nothing is cached, so a later call
	 * checks the disk again. Building a store opens SQLite with create-if-necessary, so createNew
	 * true leaves a file for that code.
	 */
	private synchronized EntryStore openDatabase (String languageCode, boolean createNew)
	{
		EntryStore db = null;
		
		if (databases.containsKey(languageCode))
			db = databases.get(languageCode);
		
		if (db == null)
		{
			// Example: with appDirectory ".../app_Sydalio/abc" and code "de", the path is
			// ".../app_Sydalio/abc/de.sqlite".
			String path = String.format(databasePathPattern, languageCode);			
			File f = new File (path);
			
			// The parent of the pattern is appDirectory, the only folder language files may live
			// in.
			File base = new File(databasePathPattern).getParentFile();
			// The code is part of a file path, so it is checked after path resolution: "../x"
			// gives ".../app_Sydalio/abc/../x.sqlite", which resolves outside ".../abc/", so null
			// is returned.
			if (base == null || !isInDirectory(f, base))
			{
				SydalioLogger.error("Invalid language code: '%s'", languageCode);
				return null;
			}
			
			if (createNew || f.exists())
			{
				db = new SqliteEntryStore(path);
				
				// The method holds the cache's lock, so the lookup above and this insert happen as one.
				synchronized (databases)
				{
					databases.put(languageCode, db);
				}
			}
		}
				
		return db;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The added separator keeps
	 * a sibling folder from passing: base "/d/abc" must not accept "/d/abc2/de.sqlite". An
	 * IOException while resolving counts as outside.
	 */
	private boolean isInDirectory(File file, File base)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Reads the bundled settings: "__v", the base language and both flags are required, and the
	 * first missing one returns false with the earlier fields already assigned. An empty object
	 * returns true and changes nothing. Each language with a non-empty "entrys" array is then
	 * written to group "main" in one transaction.
	 */
	private boolean parseSettings(JSONObject settings)
	{
		if (settings.length() == 0)
		{
			SydalioLogger.verbose("App Info up to date.");
			return true;
		}
		
		try
		{
			version = settings.getInt("__v");
		}
		catch (JSONException e)
		{
			SydalioLogger.error("Error 123 - Missing Version Info.", e);
			return false;
		}
		
		try
		{
			// "masterLanguage" is read only when "baseLanguage" is missing; the error logged when
			// both are absent is the one from the first lookup.
			baseLanguage = settings.getString("baseLanguage");
		}
		catch (JSONException e)
		{
			try
			{
				baseLanguage = settings.getString("masterLanguage");
			}
			catch (JSONException e1)
			{
				SydalioLogger.error("Error 124 - Missing Baselanguage.", e);
				return false;
			}
		}
		
		try
		{
			collectMissingEnabled = settings.getBoolean("collectMissingEnabled");
		}
		catch (JSONException e)
		{
			SydalioLogger.error("Error 125 - Missing collectMissingEnabled.", e);
			return false;
		}
		
		try
		{
			draftModeEnabled = settings.getBoolean("draftModeEnabled");
		}
		catch (JSONException e)
		{
			SydalioLogger.error("Error 126 - Missing draftModeEnabled.", e);
			return false;
		}

		if (settings.has("languages"))
		{	
			try
			{
				// Each element must be an object with a "name"; otherwise getJSONObject or
				// getString throws and the catch below returns false.
				JSONArray languageList = settings.getJSONArray("languages");
				
				for (int i = 0; i < languageList.length(); i++)
				{
					JSONObject languageVal = languageList.getJSONObject(i);
					String languageName = languageVal.getString("name");
					
					// optJSONArray gives null when "entrys" is absent or not an array, so such a
					// language gets no file here.
					JSONArray entries = languageVal.optJSONArray("entrys");
					if (entries != null && entries.length() > 0)
					{
						// Null for a code that fails the folder check; that language is skipped
						// and the rest are still written.
						EntryStore db = openDatabase(languageName, true);
						if (db == null)
							continue;
						
						// Locks the store so reads through getEntryValue or getEntry on other
						// threads cannot run between the statements of this transaction.
						synchronized (db)
						{
							db.beginWriteTransaction();

							// The bundled entries are stamped with the settings version as group
							// "main", so a server group "main" replaces them only with a higher
							// group version.
							db.createOrUpdateGroup("main", version);
							
							for (int j = 0; j < entries.length(); j++)
							{
								JSONObject entry = entries.getJSONObject(j);
								
								// A missing key leaves null, and createOrUpdateEntry skips such an
								// entry; a missing value or draft is stored as NULL.
								String key = null;
								try
								{
									key = entry.getString("key");
								}
								catch (JSONException e)
								{
									
								}
								
								String value = null;
								try
								{
									value = entry.getString("value");
								}
								catch (JSONException e)
								{
									
								}
								
								String draft = null;
								try
								{
									draft = entry.getString("draft");
								}
								catch (JSONException e)
								{
									
								}
								
								db.createOrUpdateEntry(key, value, draft);
							}	
							
							db.commitWriteTransaction();
						}
					}
				}
			}
			catch (JSONException e)
			{
				SydalioLogger.error("Error 127 - Error parsing languages. Error: %s", e.getLocalizedMessage(), e);
				return false;
			}
		}
		
		// Scans the app folder and takes each name up to its first dot: "de.sqlite" gives "de",
		// and any other file like "de.sqlite-journal" also gives "de", which the set keeps once.
		File directory = new File(appDirectory);
        
        File [] files = directory.listFiles();
        SydalioLogger.verbose("setting up available languages:");
        for (int i=0; i<files.length; i++) 
        {	
        	String fileName = files[i].getName();
        	String language = fileName.substring(0,  fileName.indexOf('.'));
            
            SydalioLogger.verbose( "setting up available languages : " );
            this.languages.add(language);
        }
        
        return true;
	}
	
	/**
	 * Applies a parsed server response. Top-level fields change only when "__v" is higher than the
	 * cached version, but the "data" section is handled either way. Within it, each group of each
	 * language is rewritten only when its "version" exceeds the stored one.
	 */
	private boolean parseServerResponse(JSONObject response)
	{
        SydalioLogger.debug("parsing Server response...");
		if (response == null)
		{	
        	SydalioLogger.verbose("Empty Response");
			return false;
		}
		
		int versionNew = 0;
		
		try
		{
			versionNew = response.getInt("__v");
		}
		catch (JSONException e)
		{
			SydalioLogger.error("Error 128 - Missing Version Info.", e);
			return false;
		}

		// With cached version 3 and a response "__v" of 3 the flags stay as they are, yet the
		// groups below are still compared one by one.
		if(this.version < versionNew)
		{
			version = versionNew;
			
			try
			{	
				baseLanguage = response.getString("baseLanguage");
			}
			catch (JSONException e)
			{
				try
				{
					baseLanguage = response.getString("masterLanguage");
				}
				catch (JSONException e1)
				{
					SydalioLogger.error("Error 129 - Missing Baselanguage.", e);
					return false;
				}
			}
			
			try
			{
				collectMissingEnabled = response.getBoolean("collectMissingEnabled");
			}
			catch (JSONException e)
			{
				SydalioLogger.error("Error 130 - Missing collectMissingEnabled.", e);
				return false;
			}
			
			try
			{
				draftModeEnabled = response.getBoolean("draftModeEnabled");
			}
			catch (JSONException e)
			{
				SydalioLogger.error("Error 131 - Missing draftModeEnabled.", e);
				return false;
			}
		}

		
		if (response.has("data"))
		{
			try
			{
			    JSONObject languages = response.getJSONObject("data");
			    // names() returns null for an empty object, which leaves nothing to write.
			    JSONArray languageNames = languages.names();
			    
			    if (languageNames != null)
			    {
			    	for (int i = 0; i < languageNames.length(); i++)
			    	{
			    		String languageCode = languageNames.getString(i);
			    		EntryStore db = openDatabase(languageCode, true);
			    		if (db == null)
			    			continue;
			    		
			    		// Each language maps group names to objects holding "version" and
			    		// "entries".
			    		JSONObject entryList = languages.getJSONObject(languageCode);
			    		
			    		JSONArray groupNames = entryList.names();
                        if (groupNames != null)
                        {
                            for (int j = 0; j < groupNames.length(); j++)
                            {
                                String groupName = groupNames.getString(j);
                                JSONObject group = entryList.getJSONObject(groupName);
                                // getInt throws when "version" is missing, ending the whole method
                                // with false; languages already handled stay committed.
                                int groupVer = group.getInt("version");

                                // A group with no stored row reads as -1, so incoming version 0 is
                                // new. With stored 4, incoming 5 is written and incoming 4 is
                                // skipped.
                                if (groupVer > getGroupVersion(groupName, languageCode))
                                {
                                    // "entries" maps each entry key to an object whose "v" is the
                                    // value and "d" the draft.
                                    JSONObject entries = group.optJSONObject("entries");
                                    if (entries != null && entries.length() > 0)
                                    {
                                        JSONArray entryNames = entries.names();
                                        synchronized (db)
                                        {
                                            db.beginWriteTransaction();

                                            // The group row and its entries share one transaction,
                                            // so the new version is committed together with the
                                            // entries.
                                            db.createOrUpdateGroup(groupName, groupVer);
                                            for (int k = 0; k < entryNames.length(); k++)
                                            {
                                                String key = entryNames.getString(k);
                                                JSONObject entry = entries.getJSONObject(key);

                                                String value = null;
                                                try
                                                {
                                                    value = entry.getString("v");
                                                }
                                                catch (JSONException e)
                                                {

                                                }

                                                String draft = null;
                                                try
                                                {
                                                    draft = entry.getString("d");
                                                }
                                                catch (JSONException e)
                                                {

                                                }

                                                db.createOrUpdateEntry(key, value, draft);
                                            }

                                            db.commitWriteTransaction();
                                        }
                                    }
                                }
                            }
                        }
			    	}
			    }			
			}
			catch (JSONException e)
			{
				SydalioLogger.error("Error 132 - Error parsing languages. Error: %s", e.getLocalizedMessage(), e);
				return false;
			}
		}
		
		// Same folder scan as in parseSettings; it runs only when the response parsed without
		// error.
		File directory = new File(appDirectory);
        
        File [] files = directory.listFiles();
        for (int i=0; i<files.length; i++) 
        {	
        	String fileName = files[i].getName();
        	String language = fileName.substring(0,  fileName.indexOf('.'));
            this.languages.add(language);
        }
		
		return true;
	}
		
	/**
	 * Returns -1 when the language has no file, when the group has no row, or when the query
	 * fails. createNew is false, so asking never creates a file.
	 */
	private int getGroupVersion(String groupName, String languageCode)
	{
		int version = -1;

		EntryStore db = openDatabase(languageCode, false);
		if (db != null)
		{
			synchronized (db)
			{
				version = db.getGroupVersion(groupName);
			}
		}
		
		return version;
	}
	
	/**
	 * Returns null when the language has no store or the key has no row, and "" for a row stored
	 * with a NULL value.
	 */
	final String getEntryValue(String key, String languageCode) 
	{
		String value = null;
		
		EntryStore db = openDatabase(languageCode, false);
		if (db != null)
		{
			synchronized (db)
			{
				value = db.getEntryValue(key);
			}
		}
		
		return value;
	}
	
	/**
	 * Streaming form of the server update. "__v" must come before every other known field, or an
	 * IOException ends parsing with false; unknown fields are skipped. Each group whose incoming
	 * version beats the stored one is rewritten in its own transaction. The reader is closed on
	 * every exit, and the language scan runs only on success.
	 */
	final boolean readServerResponse(JsonStreamReader response) throws IOException
	{
        SydalioLogger.verbose("parsing Server response...");
        
        long entryCount = 0;
        
        try 
        {
			response.expect(JsonToken.BEGIN_OBJECT);

			boolean versionRead = false;
			boolean baseLanguageRead = false;
			// True only when this response's "__v" is higher than the cached version; the
			// top-level settings below are applied only then.
			boolean newVersion = false;
			
        	while(response.hasNext()) 
        	{
        		String name = response.nextName();
        		
        		if (name.equals("__v")) 
        		{
        			try
        			{
        				int newVer = response.nextInt();
        				
    		            // Same rule as parseServerResponse: a value equal to the cached version
    		            // leaves newVersion false.
    		            if (this.version < newVer)
    		            {
    		            	this.version = newVer;
    		            	newVersion = true;
    		            }
        			}
        			catch (IOException e)
        			{
        				SydalioLogger.error("Error 113 - Missing Version Info.", e);
        				return false;
        			}
        			
        			versionRead = true;
				} 
        		else if (name.equals("baseLanguage"))
        		{
        			// The thrown IOException is caught by the outermost catch, which logs Error
        			// 122 and returns false.
        			if (!versionRead)
        				throw new IOException("Trying to parse app data/fields without reading version!");
        			
					if (newVersion)
	        		{
    		            try
    		            {
    		            	this.baseLanguage = response.nextString();
    		            }
    		            catch (IOException e)
    		            {
    		            	SydalioLogger.error("Error 114 - Missing Baselanguage.", e);
    		            	return false;
    		            }
    		            
    		            baseLanguageRead = true;
	        		}
	        		else response.skipValue();
				}
        		else if (name.equals("masterLanguage"))
        		{
        			if (!versionRead)
        				throw new IOException("Trying to parse app data/fields without reading version!");
        			
        			// When both names appear, "baseLanguage" wins in either order: read after
        			// "masterLanguage" it overwrites it, and read before it the later
        			// "masterLanguage" is skipped.
        			if (newVersion && !baseLanguageRead)
	        		{
    		            try
    		            {
    		            	this.baseLanguage = response.nextString();
    		            }
    		            catch (IOException e)
    		            {
    		            	SydalioLogger.error("Error 115 - Missing Baselanguage.", e);
    		            	return false;
    		            }
    		            
    		            baseLanguageRead = true;
	        		}
	        		else response.skipValue();
				}
	        	else if (name.equals("collectMissingEnabled"))
	        	{
	        		if (!versionRead)
	        			throw new IOException("Trying to parse app data/fields without reading version!");
	        		
	        		if (newVersion)
	            	{
	            		try
	                    {
	                    	this.collectMissingEnabled = response.nextBoolean();
	                    }
	                    catch (IOException e)
	                    {
	                    	SydalioLogger.error("Error 116 - Missing collectMissingEnabled.", e);
	                    	return false;
	                    }
	            	}
	        		else response.skipValue();
	            }
        		else if (name.equals("draftModeEnabled"))
        		{
        			if (!versionRead)
        				throw new IOException("Trying to parse app data/fields without reading version!");
        			
        			if (newVersion)
        			{
        				try
        				{
        					this.draftModeEnabled = response.nextBoolean();
        				}
        				catch (IOException e)
        				{
        					SydalioLogger.error("Error 117 - Missing draftModeEnabled.", e);
        					return false;
        				}
        			}
        			else response.skipValue();
        		}
        		else if (name.equals("data"))
        		{
        			if (!versionRead)
        				throw new IOException("Trying to parse app data/fields without reading version!");
        			
            			    			
        			SydalioLogger.verbose("Parsing entry data...");
        			
        			try
        			{
        				response.expect(JsonToken.BEGIN_OBJECT);
        				
        				while(response.hasNext())
        				{
        					String languageCode = response.nextName();
        					
        					SydalioLogger.verbose("Parsing language: '%s'", languageCode);
        					
        					// May be null for a code that fails the folder check; its groups are
        					// still consumed from the stream, with their entries skipped.
        					EntryStore db = openDatabase(languageCode, true);
        					
        					response.expect(JsonToken.BEGIN_OBJECT);

        					while(response.hasNext())
        					{	
        						String groupName = response.nextName();
        						
        						SydalioLogger.verbose("Parsing group: '%s'", groupName);
        						
        						try
        						{
        							response.expect(JsonToken.BEGIN_OBJECT);
        							// Both stay -1 until the group's "version" is read; the
        							// entries branch checks groupVersionRead first.
        							int curGroupVersion = -1;
        							int groupVersion = -1;
        							boolean groupVersionRead = false;
        							
        							while(response.hasNext())
        							{
        								String fieldName = response.nextName();
        								
        								if (fieldName.equals("version"))
        								{
        									// "version" must come before "entries" within a group,
        									// because the stored version is looked up here and
        									// compared there.
        									groupVersion = response.nextInt();
        									
        									curGroupVersion = getGroupVersion(groupName, languageCode);
        									groupVersionRead = true;
        								}
        								else if (fieldName.equals("entries"))
        								{
        									if (!groupVersionRead)
        										throw new IOException("Trying to parse entries without reading groupVersion!");

        									// A new group reads as -1, so incoming version 0 is
        									// written; with stored 2 and incoming 2 the entries
        									// are skipped.
        									if (db != null && curGroupVersion < groupVersion)
        									{
        										try
        										{
        											synchronized (db)
        											{
        												// The transaction starts before the entries object
        												// is read, so a malformed stream is rolled back
        												// together with the new group row.
        												db.beginWriteTransaction();
        												db.createOrUpdateGroup(groupName, groupVersion);
        												
        												response.expect(JsonToken.BEGIN_OBJECT);
        												
        												while (response.hasNext())
        												{
        													String entryName = response.nextName();
        													
        													try
        													{
        														response.expect(JsonToken.BEGIN_OBJECT);
        														
        														String entryVal = null;
        														String entryDraft = null;
        																
        														// Fields other than "v" and "d" are skipped; a
        														// missing one stays null and is stored as NULL.
        														while(response.hasNext())
        														{
        															String valName = response.nextName();
        															
        															if (valName.equals("v"))
        															{
        																entryVal = response.nextString();
        															}
        															else if (valName.equals("d"))
        															{
        																entryDraft = response.nextString();
        															}
        															else response.skipValue();
        														}
        														
        														response.expect(JsonToken.END_OBJECT);
        														
        														db.createOrUpdateEntry(entryName, entryVal, entryDraft);
        														
        														// Counts entries written across all languages; the
        														// finally block logs the total.
        														entryCount++;
        																						
        													}
        													catch (IOException e)
        													{
        														SydalioLogger.error("Error 118 - Error parsing entry content. Error: %s", e, e);
        														// The transaction is ended before returning so the
        														// store does not stay inside it; the finally block
        														// below still closes the reader.
        														db.rollbackWriteTransaction();
        														return false;
        													}
        												}
        												
        												response.expect(JsonToken.END_OBJECT);
        												db.commitWriteTransaction();
        											}
        										}
        										catch (IOException e)
        										{
        											SydalioLogger.error("Error 119 - Error parsing entries. Error: %s", e, e);
        											db.rollbackWriteTransaction();
        											return false;
        										}
        										
        										SydalioLogger.verbose("Entries parsed so far: %s", entryCount);
        									}
        									else response.skipValue();
        								}
        								else
        								{
        									response.skipValue();
        								}
        							}
        							
        							response.expect(JsonToken.END_OBJECT);
        						}
        						catch (IOException e)
        						{
        							SydalioLogger.error("Error 120 - Error parsing groups. Error: %s", e, e);
        							return false;
        						}
        					}
        					
        					response.expect(JsonToken.END_OBJECT);
        				}
				
        				response.expect(JsonToken.END_OBJECT);
        			}
        			catch (IOException e)
        			{
        				SydalioLogger.error("Error 121 - Error parsing languages. Error: %s", e, e);
        				return false;
        			}
        		}
				else 
        		{
        			response.skipValue();
        		}
        	}
        	
        	response.expect(JsonToken.END_OBJECT);
        	
        	// Opening with createNew true makes a file for the new base language even when it
        	// carried no entries, so the scan below lists it.
        	if (baseLanguageRead)
        		this.openDatabase(baseLanguage, true);
		} 
    	catch (IOException e) 
    	{
    		SydalioLogger.error("Error 122 - Error parsing repsonse. Error: %s", e, e);
    		return false;
		}
    	finally {
    		SydalioLogger.verbose("Entries parsed in total: %s", entryCount);
    		// Closing here covers every return inside the try, including the false results.
    		response.close();
    	}
        
    	File directory = new File(appDirectory);
        
        File [] files = directory.listFiles();
        for (int i=0; i<files.length; i++) 
        {	
        	String fileName = files[i].getName();
        	String language = fileName.substring(0,  fileName.indexOf('.'));
            this.languages.add(language);
        }
    	
        return true;
	}
	
	/**
	 * Answers only for codes seen by the last folder scan; files created since then are not
	 * reported until the next update scans again.
	 */
	final boolean hasLanguage (String languageName)
	{
		return this.languages.contains(languageName);
	}

    /**
     * Null when the language has no store or the key has no row; otherwise value and draft are
     * non-null, with "" for stored NULLs.
     */
    final Entry getEntry (String key, String language)
    {
        Entry entry = null;
        
        EntryStore db = openDatabase(language, false);
        if (db != null)
        {
            synchronized (db)
            {
                entry = db.getEntry(key);
            }
        }

        return entry;
    }
	
	/**
	 * Holds one looked-up entry; built by SqliteEntryStore.getEntry.
	 */
	final class Entry
	{
		String key;
		String value;
		String draft;
		
		Entry (String key, String value, String draft)
		{
			this.key = key;
			this.value = value;
			this.draft = draft;
		}
	}
	
	/**
	 * Writes must come between beginWriteTransaction and commitWriteTransaction or
	 * rollbackWriteTransaction, since the entry and group writes in SqliteEntryStore use
	 * statements prepared by the begin call. Callers in this class lock the store object around
	 * each use.
	 */
	private interface EntryStore
	{
		void beginWriteTransaction();

		void createOrUpdateEntry(String key, String value, String draft);

		void createOrUpdateGroup(String key, int version);
		
		int getGroupVersion (String groupName);
		
		String getEntryValue(String key);
		
		void commitWriteTransaction();

		void rollbackWriteTransaction();

		void open();

		void close();

		void release();
		
		Entry getEntry (String key);
	}
	
	/**
	 * Wraps one SQLite file holding tables entries(key, value, draft) and groups(name, version);
	 * the database is opened in the constructor.
	 */
	private final class SqliteEntryStore implements EntryStore
	{
		String path;
		
		SQLiteDatabase database;
		SQLiteStatement insertEntryStatement;
		SQLiteStatement insertGroupStatement;
		
		/**
		 * False by default, so log prints nothing unless this is switched on.
		 */
		boolean debugLogging = false;
		
		SqliteEntryStore ( String path)
		{
			// A null path leaves database null; every method then logs its "not open" error and
			// returns its default.
			if (path == null)
			{
				SydalioLogger.error("Error 133 - Database path not initalized!");
				return;
			}
			
			this.path = path;
			this.log("ALDBSqlite.ALDBSqlite('" + path + "')");
			this.database = null;
			
			this.open();
			
			if (this.database != null)
			{		
				try
				{
					// IF NOT EXISTS keeps the rows of a file that is opened again.
					this.database.execSQL("CREATE TABLE IF NOT EXISTS entries (key TEXT PRIMARY KEY, value TEXT, draft TEXT)");
				}
				catch(Exception e)
				{
					SydalioLogger.error("Error 134 - Failed to create entries table. Error: %s", e.getLocalizedMessage(), e);
				}
				
				try
				{
					this.database.execSQL("CREATE TABLE IF NOT EXISTS groups (name TEXT PRIMARY KEY, version INTEGER)");
				}
				catch(Exception e)
				{
					SydalioLogger.error("Error 135 - Failed to create groups table. Error: %s", e.getLocalizedMessage(), e);
				}
			}
			else
				SydalioLogger.error("Error 136 - Database is nil");
		}
		
		/**
		 * Prefixes messages with the file name between the last '/' and the last '.', e.g.
		 * ".../abc/de.sqlite" gives "de".
		 */
		private void log (String msg)
		{
			if (debugLogging)
				SydalioLogger.debug(path.substring(path.lastIndexOf('/')+1, path.lastIndexOf('.')) + " - " + msg);
		}
		
		@Override
		public final String getEntryValue(String key)
		{
			this.log("ALDBSqlite.entryValueForKey( '" + key + "' )");
			
			String value = null;
			
			if (this.database == null)
			{
				SydalioLogger.error("Error 151 - Database not open (entryValueForKey).");
				return null;
			}
			
			boolean found = false;
			
			Cursor cursor = null;
			try
			{
				// The named parameter @KEY takes position 1, which the single selection argument
				// fills.
				cursor = database.rawQuery("SELECT value FROM entries WHERE key=@KEY", 
						new String [] { key });
				
				if (cursor.moveToFirst())
				{
					found = true;
					
					value = cursor.getString(cursor.getColumnIndex("value"));
				}
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 152 - Failed to get value. Error: %s", e.getLocalizedMessage(), e);
			}
			finally
			{
				if (cursor != null)
					cursor.close();
				
				// a row whose value is NULL counts as an empty string
				if (value == null && found)
					value = "";
			}
			
			this.log("ALDBSqlite.entryValueForKey( '" + key + "' ) = [ '" + value + "' ]");
			
			return value;
		}
		
		@Override
		public final void beginWriteTransaction()
		{
			this.log("ALDBSqlite.beginWriteTransaction()");
			
			if (this.database == null)
			{
				SydalioLogger.error("Error 137 - Database not open (beginWriteTransaction).");
				return;
			}
			
			try
			{
				// Android's beginTransaction starts an exclusive transaction that lasts until
				// endTransaction.
				this.database.beginTransaction();
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 138 - Could not BEGIN transaction. Error: %s", e.getLocalizedMessage(), e);
			}
			
			try
			{
				// INSERT OR REPLACE on the primary key name replaces an existing group row,
				// updating its version. @NAME takes index 1 and the bare ? index 2.
				this.insertGroupStatement = database.compileStatement("INSERT OR REPLACE INTO GROUPS (name, version) VALUES (@NAME, ?)");
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 139 - Could not prepare insertGroupStatement. Error: %s", e.getLocalizedMessage(), e);
			}
			
			try
			{
				// The whole row is replaced, so an update without a draft clears any earlier draft
				// for that key.
				this.insertEntryStatement = database.compileStatement("INSERT OR REPLACE INTO ENTRIES (key, value, draft) VALUES (@KEY, @VALUE, @DRAFT)"); 
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 140 - Could not prepare insertEntryStatement. Error: %s", e.getLocalizedMessage(), e);
			}
		}
		
		@Override
		public final void createOrUpdateGroup(String key, int version)
		{
			this.log("ALDBSqlite.createOrUpdateGroup( '" + key + "', " + version + " )");
			
			if (this.database == null)
			{
				SydalioLogger.error("Error 147 - Database not open (createOrUpdateGroup).");
				return;
			}
			
			if (key == null)
			{
				SydalioLogger.error("Error 148 - Empty name (createOrUpdateGroup).");
				return;
			}
			
			// The statement exists only between beginWriteTransaction and commit or rollback,
			// which set it to null.
			insertGroupStatement.bindString(1, key);
			insertGroupStatement.bindLong(2, version);
			
			try
			{
				insertGroupStatement.execute();
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 149 - Failed to add group. Error: %s", e.getLocalizedMessage());
			}
		}
		
		@Override
		public final void createOrUpdateEntry(String key, String value, String draft)
		{
			this.log("ALDBSqlite.createOrUpdateEntry( '" + key + "', '" + value + "', '" + draft + "' )");
			
			if (this.database == null)
			{
				SydalioLogger.error("Error 136 - Database not open (createOrUpdateEntry).");
				return;
			}
			
			if (key == null)
			{
				SydalioLogger.error("Error 137 - Empty key (createOrUpdateEntry).");
				return;
			}
			
			// The statement is reused for every entry in the transaction, so all three parameters
			// are bound each time to keep the previous entry's values from carrying over.
			insertEntryStatement.bindString(1, key);
			
			// Null and "" are both stored as NULL; the readers turn NULL back into "", so the two
			// cases read the same.
			if (value != null && value.length() > 0)
				insertEntryStatement.bindString(2, value);
			else
				insertEntryStatement.bindNull(2);
			
			if (draft != null && draft.length() > 0)
				insertEntryStatement.bindString(3, draft);
			else
				insertEntryStatement.bindNull(3);
			
			try
			{
				insertEntryStatement.execute();
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 146 - Failed to add entry. Error: %s", e.getLocalizedMessage(), e);
			}

		}
		
		@Override
		public final int getGroupVersion(String groupName)
		{
			this.log("ALDBSqlite.getGroupVersion( '" + groupName + "' )");
			
			int version = -1;
			
			if (this.database == null)
			{
				SydalioLogger.error("Error 153 - Database not open (getGroupVersion).");
				return version;
			}
			
			Cursor cursor = null;
			try
			{
				cursor = database.rawQuery("SELECT version FROM groups WHERE name=@NAME", 
						new String [] { groupName });
				
				// No row leaves version at -1, the value callers treat as older than any incoming
				// version.
				if (cursor.moveToFirst())
					version = cursor.getInt(cursor.getColumnIndex("version"));
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 154 - Failed to get group version. Error: %s", e.getLocalizedMessage());
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
			
			this.log("ALDBSqlite.getGroupVersion( '" + groupName + "' ) = [ '" + version + "' ]");
			
			return version;
		}

		@Override
		public final void commitWriteTransaction()
		{
			this.log("ALDBSqlite.commitWriteTransaction()");
			
			if (this.database == null)
			{
				SydalioLogger.error("Error 143 - Database not open (commitWriteTransaction).");
				return;
			}
			
			try
			{
				// Closed and set to null so the next beginWriteTransaction compiles fresh
				// statements for its own transaction.
				this.insertEntryStatement.close();
				this.insertEntryStatement = null;
				
				this.insertGroupStatement.close();
				this.insertGroupStatement = null;
			}
			catch (Exception e)
			{
				SydalioLogger.error("Error 144 - Error closing transactions. Error: %s", e.getLocalizedMessage(), e);
			}
			
			try
			{
				// Marking success before endTransaction makes it a commit rather than a rollback.
				this.database.setTransactionSuccessful();
				this.database.endTransaction();
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 145 - Could not COMMIT transaction. Error: %s", e.getLocalizedMessage(), e);
			}
		}

		@Override
		public final void rollbackWriteTransaction()
		{
			this.log("ALDBSqlite.rollbackWriteTransaction()");
			
			if (this.database == null)
				return;
			
			try
			{
				// Ending without setTransactionSuccessful discards every write since begin, so
				// the group keeps its stored version and entries.
				this.insertEntryStatement.close();
				this.insertEntryStatement = null;
				
				this.insertGroupStatement.close();
				this.insertGroupStatement = null;
				
				this.database.endTransaction();
			}
			catch (Exception e)
			{
				SydalioLogger.error("Error 182 - Could not ROLLBACK transaction. Error: %s", e.getLocalizedMessage(), e);
			}
		}
		
		@Override
		public final Entry getEntry (String key)
		{
			this.log("ALDBSqlite.entryForKey( '" + key + "' )");
			
			Entry entry = null;
					
			if (this.database == null)
			{
				SydalioLogger.error("Error 150 - Database not open (entryForKey).");
				return null;
			}

			Cursor cursor = null;
			
			try
			{
				cursor = database.rawQuery("SELECT value,draft FROM entries WHERE key=@KEY", 
						new String [] { key });
				
				if (cursor.moveToFirst())
				{
					int valueIndex = cursor.getColumnIndex("value");
					int draftIndex = cursor.getColumnIndex("draft");
					
					String value = "";
					String draft = "";
					
					// NULL columns become "", so a returned Entry has non-null value and draft.
					if (!cursor.isNull(valueIndex))
						value = cursor.getString(valueIndex);
					
					if (!cursor.isNull(draftIndex))
						draft = cursor.getString(draftIndex);
					
					entry = new Entry(key, value, draft);
				}
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 151 - Failed to get entry. Error: %s", e.getLocalizedMessage(), e);
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
			
			this.log("ALDBSqlite.entryForKey( '" + key + "' ) = [ '" + (entry != null ? (entry.value + "', '" + entry.draft) : entry) + "' ]");
			
			return entry;
		}
		
		@Override
		public final void open ()
		{
			this.log("ALDBSqlite.open( false )");
			
			// A second call keeps the existing handle and only logs.
			if (this.database != null)
			{
				SydalioLogger.error("Error 155 - Database already open!");
				return;
			}
			
			try
			{
				// CREATE_IF_NECESSARY creates the file when absent, which is how a new language
				// gets its file.
				this.database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 156 - Failed to open/create database. Error: %s", e.getLocalizedMessage(), e);
				this.database = null;
			}
			
			if (this.database == null)
				SydalioLogger.error("Error 157 - Database not open (open).");
		}

		@Override
		public final void close()
		{
			this.log("ALDBSqlite.close()");
			
			if (this.database == null)
			{
				SydalioLogger.error("Error 141 - Database not open (close).");
				return;
			}
			
			try
			{
				// database is set to null only after a successful close; afterwards the other
				// methods report the store as not open.
				this.database.close();
				this.database = null;
			}
			catch (SQLiteException e)
			{
				SydalioLogger.error("Error 142 - Failed to close database. Error: %s", e.getLocalizedMessage(), e);
			}
		}
		
		@Override
		public final void release()
		{
		}
	}
}
