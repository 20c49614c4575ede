/*
 * Home-screen widget that shows one random dictionary entry from the SQLite file in the directory
 * stored under dbpath; tapping the entry opens it in WrdActivity. onUpdate opens the database into
 * the database field and samples random rows until enough match the configured direction. It keeps
 * the row with the longest description, builds that row's category path with buildCasePath in
 * reference builds, and closes the database before pushing the views. The next button broadcasts
 * nextButtonAction back to this provider, and onReceive then reruns onUpdate for every widget of
 * this provider. When the database cannot be opened, the widget shows the default error text.
 */
package net.solnonex.sushiru.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;

import java.util.Random;

/**
 * Implementation of App Widget functionality.
 */
public class Widget extends AppWidgetProvider {
	
	/**
	 * openWordAction marks the tap intent sent to WrdActivity; nextButtonAction marks the next
	 * button's broadcast, which onReceive checks for.
	 */
	public static String openWordAction = "OpenWord";	
	public static String nextButtonAction = "NextButtonClick";
	
	/**
	 * Size of the sample buffers. Sampling stops once itemCount - 1 entries are kept, which is 29
	 * with this value.
	 */
	private int itemCount = 30;
	/**
	 * Set by openDatabase and read by buildCasePath and onUpdate. It is usable only between
	 * openDatabase and closeDatabase within one onUpdate call.
	 */
	private SQLiteDatabase database;

	private void closeDatabase(Context context) {
		if (database != null) database.close();
	}

	/**
	 * Opens dict.db read-only inside the directory saved under dbpath. Returns false without
	 * opening anything when no path is stored, and also returns false when opening throws, for
	 * example on a missing file.
	 */
	private boolean openDatabase(Context context) {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String path = pref.getString("dbpath", "");
			
			String dbfile = path + "/dict.db";
			
			if (!path.equals("")) {
				database = SQLiteDatabase.openDatabase(dbfile, null, SQLiteDatabase.OPEN_READONLY);
				return true;
			} else {
				return false;
			}						
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Walks up the structure table from parentid, one query per level and at most seven queries,
	 * prepending each name with " | " as the separator. The database must already be open.
	 */
	public String buildCasePath(Integer parentid) {
        
        String path = "";
        Integer c = 0;
                
        while ((parentid != 0) && (c < 7 /* at most 7 levels */)) {
                Cursor caseCursor = database.rawQuery("SELECT _id, casename, parentid FROM structure WHERE (_id = ?) LIMIT 1", new String[] { parentid.toString() });
                
                if (caseCursor.moveToFirst()) {
                        int idIndex = caseCursor.getColumnIndex("parentid");
                        int caseNameIndex = caseCursor.getColumnIndex("casename");
                        parentid = caseCursor.getInt(idIndex);
                        // A row whose parent is 0 is the top level and is not added. For example,
                        // start 12 ("B", parent 5) then 5 ("A", parent 3) then 3 (parent 0) gives
                        // "A | B". If no row is found, parentid keeps its value and the same query
                        // repeats until the seven-step limit ends the loop.
                        if (parentid != 0) {        
                                if (!path.equals("")) path = " | ".concat(path);
                                path = caseCursor.getString(caseNameIndex).concat(path);
                        }                        
                }
                caseCursor.close();
                c++;
        }
        
        return path;
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Only the next button's broadcast is handled here. Standard update broadcasts are
		// dispatched to onUpdate by super.onReceive.
		if (intent.getAction().equals(nextButtonAction)) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] ids = manager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget.class.getName()));			
			this.onUpdate(context, manager, ids);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {							
		
		// One RemoteViews is built and applied to all the ids passed in, so every instance shows
		// the same entry.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
		
		Intent buttonIntent = new Intent(context, Widget.class);
		buttonIntent.setAction(nextButtonAction);
		// Request code 0 and no flags, so the button sends the same nextButtonAction broadcast on
		// every update.
		views.setOnClickPendingIntent(R.id.widget_nextButton, PendingIntent.getBroadcast(context, 0, buttonIntent, 0));		
		

		// The error text is the default. It stays if the database cannot be opened or holds no
		// words.
		String word = "Error";
		String descr = "Error while opening database. Please run the dictionary application and check if the dictionary installed.";
		String casePath = "";
		String caseword = "Error";
		Integer dictid = 0;
		Integer parentid = 0;
		Integer direction = 0;
		// Reference builds are detected here from a string resource, not from the app object. They
		// add parentid to the queries and a category path to the title.
		Boolean isReference = context.getString(R.string.isreference).equals("true");
		 
		try {
			if (openDatabase(context)) {		

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);		
				
				// The word count is cached under dbwordscount. When it is 0, it is taken as
				// MAX(_id) of dictionary and stored, so later updates skip that query.
				int wordsCount = pref.getInt("dbwordscount", 0);
				
				// Direction is 1 when the stored string equals direction1 or nothing is stored,
				// and 2 for any other value.
				int widgetDir = 2;
				if (pref.getString("widgetDirection", context.getString(R.string.direction1)).equals(context.getString(R.string.direction1))) {
					widgetDir = 1;
				}
				
				Boolean isEncrypted = false;
				
				// An encrypted database is recognised by the presence of a table named encrypted.
				// Its descriptions are then read from the descrblob column and passed through
				// StringDecoder.
				Cursor table = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'encrypted'", null);
				if (table!=null) {
					if(table.getCount() > 0) {
						table.close();
						isEncrypted = true;
					}
					table.close();
				}

				if (wordsCount == 0) {
			        Cursor countCursor = database.rawQuery("SELECT MAX(_id) AS cnt FROM dictionary", null);
			        if (countCursor.moveToFirst()) {
			        	int index = countCursor.getColumnIndex("cnt");
			        	wordsCount = countCursor.getInt(index);
			        	
			        	SharedPreferences.Editor editor = pref.edit();
			        	editor.putInt("dbwordscount", wordsCount);
			        	editor.apply();
			        }                
			        countCursor.close();
				}			
				
			   
				if (wordsCount > 0) {	
					
					int foundDatasets = 0;
					
					int[] randomItemDictIds = new int[itemCount];
					String[] randomItemWords = new String[itemCount];
					String[] randomItemCaseWords = new String[itemCount];
					String[] randomItemDescr = new String[itemCount];
					Integer[] randomItemDirection = new Integer[itemCount];
					Integer[] randomItemParentIds = new Integer[itemCount];
					
					// Each pass draws an id in 1..wordsCount-1, for example 1..999 when wordsCount
					// is 1000. The row is kept only if it exists and its direction is 0 or
					// widgetDir. The same id may be drawn and kept more than once, and the loop
					// ends once itemCount - 1 rows are kept.
					while (foundDatasets < itemCount-1) {
										
						Random r = new Random();
						Integer randomItemDictId = r.nextInt(wordsCount-1) + 1;					
						
						String query2;
						Cursor c;
						
						// Four query variants: parentid is selected only in reference builds, and
						// descrblob replaces descr for encrypted databases. In each variant the id
						// is bound as a parameter.
						if (isReference) {
							if (isEncrypted) {
				        		query2 = "SELECT _id, word, caseword, descrblob, direction, parentid FROM dictionary WHERE _id=?";
				        		c = database.rawQuery(query2, new String[] {randomItemDictId.toString()});
								} else {
					        		query2 = "SELECT _id, word, caseword, descr, direction, parentid FROM dictionary WHERE _id=?";
					        		c = database.rawQuery(query2, new String[] {randomItemDictId.toString()});
							}
						} else {
							if (isEncrypted) {
				        		query2 = "SELECT _id, word, caseword, descrblob, direction FROM dictionary WHERE _id=?";
				        		c = database.rawQuery(query2, new String[] {randomItemDictId.toString()});
							} else {
								query2 = "SELECT _id, word, caseword, descr, direction FROM dictionary WHERE _id=?";
				        		c = database.rawQuery(query2, new String[] {randomItemDictId.toString()});
							}
						}				
						
						
						if (c.moveToFirst()) {	
							int indexWord = c.getColumnIndex("word");
			            	int indexCaseWord = c.getColumnIndex("caseword");
			            	int indexDirection = c.getColumnIndex("direction");		            	
			            	int indexId = c.getColumnIndex("_id");
			            	
			            	String localDescr;
							
			            	if (isEncrypted) {
			            		int indexDescr = c.getColumnIndex("descrblob");
								StringDecoder decoder = new StringDecoder();
								byte[] data = c.getBlob(indexDescr);		
								localDescr = decoder.decode(data);
			            	} else {
			                	int indexDescr = c.getColumnIndex("descr");
			                	localDescr = c.getString(indexDescr);
			            	}
			            	
			            	String localWord = c.getString(indexWord);
			            	String localCaseWord = c.getString(indexCaseWord);
			            	Integer localDirection = c.getInt(indexDirection);
			            	Integer localDictId = c.getInt(indexId);
			            	
			            	int localParentId = 0;
			            	
			            	if (isReference) {
				            	int indexParentId = c.getColumnIndex("parentid");
				            	localParentId = c.getInt(indexParentId);		            		
			            	}
				            	
			            	// Rows with direction 0 are kept for either widget direction.
			            	if ( (localDirection == widgetDir) ||
			            			((localDirection == 0))) {                                                                        					            		
			            		randomItemDescr[foundDatasets] = localDescr;
			            		randomItemDirection[foundDatasets] = localDirection;
			            		randomItemDictIds[foundDatasets] = localDictId;
			            		randomItemWords[foundDatasets] = localWord;
			            		randomItemCaseWords[foundDatasets] = localCaseWord;		            		
			            		if (isReference) randomItemParentIds[foundDatasets] = localParentId;
			            		
			            		foundDatasets++;
			            	}                                                                                    
						}
						c.close();
					}
			        int selectedIndex = 0;
			        // pick the entry with the longest description
			        for (int i = 0; i < itemCount - 1; i++) {			        	            	
			            if (randomItemDescr[i].length() > randomItemDescr[selectedIndex].length()) {
			            	selectedIndex = i;
			            } 
			        }
	                word = randomItemWords[selectedIndex];
	                caseword = randomItemCaseWords[selectedIndex];
	                
	                descr = randomItemDescr[selectedIndex];
	                dictid = randomItemDictIds[selectedIndex];    
	                // In non-reference builds randomItemParentIds is never filled, so parentid is
	                // null here; the bundle below stores 0 in that case.
	                parentid = randomItemParentIds[selectedIndex];
	                direction = randomItemDirection[selectedIndex];  
	                
	                // Runs before closeDatabase because it queries the open database.
	                if (isReference) casePath = buildCasePath(parentid);
									
					// Extras carry the chosen entry to WrdActivity, with camefromwidget set to
					// true.
					Bundle bundle = new Bundle();
					bundle.putInt("direction", direction);  
					bundle.putInt("dictid", dictid);
					bundle.putInt("parentid", parentid != null ? parentid : 0);
					bundle.putString("descrhtml", descr);
					bundle.putString("word", word);
					bundle.putString("caseword", caseword);
					bundle.putBoolean("camefromwidget", true);
					
					Intent intent = new Intent(context, WrdActivity.class);
					intent.putExtras(bundle);
					intent.setAction(openWordAction);
					// FLAG_UPDATE_CURRENT with the fixed request code replaces the extras of the
					// existing PendingIntent, so a tap opens the entry currently shown rather than
					// an earlier one.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */,
							intent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.widget_articleText, pendingIntent);		
					
				}
						
				closeDatabase(context);
			}
		} catch (Exception e) {
			// show whatever was read before the failure
			closeDatabase(context);
		}
		
		
		// The title is caseword, prefixed by the category path in reference builds, for example "A
		// | B | word".
		String wordText = caseword;
		
		if (isReference) wordText = casePath.concat(" | ").concat(wordText);				
		
		int maxLength = 400;		
		// The length test uses caseword but truncates wordText. wordText is never shorter than
		// caseword, so the 400-character substring stays in range, and the path prefix counts
		// toward the 400.
		if (caseword.length() > maxLength) wordText = wordText.substring(0, maxLength).concat("...");
				
		views.setTextViewText(R.id.widgetWord, wordText);					
		// descr is rendered as HTML, so markup stored in the dictionary appears formatted in the
		// widget.
		views.setTextViewText(R.id.widget_articleText, Html.fromHtml(descr));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
		
	}	

}
