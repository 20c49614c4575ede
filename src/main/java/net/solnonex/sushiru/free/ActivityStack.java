/*
 * Keeps a back/forward history of app screens in eight parallel lists, with index marking the
 * current entry. pop and popAll finish Activities and move index back but keep the entries, so
 * hasForward can report them and restoreTop can relaunch the next one from its saved fields.
 * restoreTop clears fresh, which makes the following push advance index and swap in the new
 * Activity instead of cutting off the entries ahead.
 */
package net.solnonex.sushiru.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class ActivityStack {

    /**
     * -1 means empty; a value below size-1 means entries remain ahead after a pop.
     */
    Integer index = -1;
    /**
     * False only between restoreTop and the next push; it decides whether push reuses the entry at
     * index+1 or appends a new one.
     */
    Boolean fresh = true;

    MyApp app;
    /**
     * All eight lists stay the same length and share index; typeStack's size stands for all of
     * them.
     */
    ArrayList<Activity> activityStack;
    ArrayList<Integer> typeStack;
    ArrayList<Integer> dictIdStack;
    ArrayList<Integer> directionStack;
    ArrayList<Integer> extraStack;
    ArrayList<String> htmlStack;
    ArrayList<String> caseStack;
    ArrayList<String> wordStack;

    public ActivityStack(MyApp supplied) {
        index = -1;
        fresh = true;

        app = supplied;
        activityStack = new ArrayList<Activity>();
        typeStack = new ArrayList<Integer>();
        dictIdStack = new ArrayList<Integer>();
        directionStack = new ArrayList<Integer>();
        extraStack = new ArrayList<Integer>();
        htmlStack = new ArrayList<String>();
        caseStack = new ArrayList<String>();
        wordStack = new ArrayList<String>();
    }

    /**
     * Does nothing on an empty history; the entry itself is kept so restoreTop can bring it back.
     */
    public void pop() {
        if (index >= 0) {
            activityStack.get(index).finish();
            index = index - 1;
        }
    }

    public void push(
            Activity pushActivity,
            Integer type,
            Integer dictId,
            Integer direction,
            Integer extra,
            String descrHtml,
            String caseWord,
            String word
    ) {
        // After restoreTop the entry at index+1 already exists, so only its Activity is replaced;
        // the other arguments are ignored.
        if (!fresh) {
            fresh = true;
            index = index + 1;
            activityStack.set(index, pushActivity);
        } else {
            // A normal push drops every entry ahead of the current one first. Example: size 5 with
            // index 2 removes two, appends one, and ends at size 4, index 3.
            while (typeStack.size() > (index + 1)) {
                activityStack.remove(activityStack.size() - 1);
                typeStack.remove(typeStack.size() - 1);
                dictIdStack.remove(dictIdStack.size() - 1);
                directionStack.remove(directionStack.size() - 1);
                extraStack.remove(extraStack.size() - 1);
                htmlStack.remove(htmlStack.size() - 1);
                caseStack.remove(caseStack.size() - 1);
                wordStack.remove(wordStack.size() - 1);
            }

            activityStack.add(pushActivity);
            typeStack.add(type);
            directionStack.add(direction);
            dictIdStack.add(dictId);
            extraStack.add(extra);
            htmlStack.add(descrHtml);
            caseStack.add(caseWord);
            wordStack.add(word);
            index = index + 1;
        }
    }

    /**
     * Starts the screen for the entry just ahead of index, from the current Activity, chosen by
     * its stored type 1 to 6; another type starts nothing but still clears fresh.
     */
    public void restoreTop () {
        if (index < (typeStack.size() - 1)) {
            Activity currentActivity = activityStack.get(index);
            Integer currentDictId = dictIdStack.get(index + 1);
            Integer currentDirection = directionStack.get(index + 1);
            Integer currentExtra = extraStack.get(index + 1);
            String currentHtml = htmlStack.get(index + 1);
            String currentWord = wordStack.get(index + 1);
            String currentCaseWord = caseStack.get(index + 1);

            fresh = false;
            if (typeStack.get(index + 1) == 1) {
                // Type 1 hands its stored direction to the app as a position, not as an Intent
                // extra.
                app.setPosition(currentDirection);
                Intent activity = new Intent(app, MainActivity.class);
                currentActivity.startActivityForResult(activity, 0);
            }

            if (typeStack.get(index + 1) == 2) {
                Bundle bundle = new Bundle();
                // The stored extra, not the stored direction, goes under the "direction" key.
                bundle.putInt("direction", currentExtra);
                bundle.putInt("dictid", currentDictId);
                bundle.putBoolean("camefromwidget", false);
                bundle.putString("descrhtml", currentHtml);
                bundle.putString("word", currentWord);
                bundle.putString("caseword", currentCaseWord);

                Intent activity = new Intent(app, WrdActivity.class);
                activity.putExtras(bundle);
                currentActivity.startActivityForResult(activity, 0);
            }

            if (typeStack.get(index + 1) == 3) {
                Intent activity = new Intent(app, FavActivity.class);
                currentActivity.startActivityForResult(activity, 0);
            }

            if (typeStack.get(index + 1) == 4) {
                Intent activity = new Intent(app, HistActivity.class);
                currentActivity.startActivityForResult(activity, 0);
            }

            if (typeStack.get(index + 1) == 5) {
                Intent activity = new Intent(app, SettingsActivity.class);
                currentActivity.startActivityForResult(activity, 0);
            }

            if (typeStack.get(index + 1) == 6) {
                Intent activity = new Intent(app, AboutActivity.class);
                currentActivity.startActivityForResult(activity, 0);
            }
        }
    }

    /**
     * Stops above the first entry: from index 3 it finishes entries 3, 2 and 1 and leaves index 0;
     * index 0 or -1 does nothing.
     */
    public void popAll() {
        while (index > 0) {
            activityStack.get(index).finish();
            index = index - 1;
        }
    }

    /**
     * True only when an entry lies below the current one.
     */
    public Boolean hasBack(){
        return index > 0;
    }

    public Boolean hasForward() {
        if (typeStack.size() > (index + 1)) {
            return true;
        }

        return false;
    }
}
