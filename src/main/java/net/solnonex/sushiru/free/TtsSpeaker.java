/*
 * Speaks a word in the language of one of the dictionary's two directions. speak first tries the
 * device TextToSpeech engine with a locale chosen by findLocale, and otherwise plays through the
 * a_2 player with a voice name from getVoiceName; if neither applies it shows a toast. The
 * speaking flag is shared by both paths: the engine's progress callbacks and the player's
 * callbacks set and clear it, and speakLocal reads it to stop instead of start. findLocale returns
 * null until onInit reports success, so calls made before the engine is ready take the remote
 * path.
 */
package net.solnonex.sushiru.free;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import org.a.a_2;
import org.a.b_2;

public class TtsSpeaker extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

    /**
     * True while speech is under way from either the local engine or the remote player; read only
     * by speakLocal.
     */
    private Boolean speaking = false;

    private TextToSpeech tts;
    private MyApp app;
    /**
     * Set by onInit; until it is true findLocale finds no locale.
     */
    private Boolean ready = false;
    private NetworkHelper checker;
    private a_2 player;
    private Activity activity;

    /**
     * Maps the locale code string of direction 1, or of direction 2 for any other dictionaryPart,
     * to a remote voice name. The codes are compared exactly in upper case and are all different,
     * so at most one branch matches; an unlisted code or a reference build yields "none", which
     * isRemoteAvailable reads as no remote voice. Some codes share a voice, such as "CZ" and "CS",
     * "JP" and "JA", "ZH" and "CN".
     */
    public String getVoiceName(int dictionaryPart) {
        String result = "none";

        if (app.isReference) {
            return result;
        }

        if (dictionaryPart == 1) {
            if (app.getString(R.string.direction1locale).equals("EN")) {
                result = "ukenglishfemale";
            }

            if (app.getString(R.string.direction1locale).equals("PL")) {
                result = "eurpolishfemale";
            }

            if (app.getString(R.string.direction1locale).equals("NL")) {
                result = "eurdutchfemale";
            }

            if (app.getString(R.string.direction1locale).equals("IT")) {
                result = "euritalianfemale";
            }

            if (app.getString(R.string.direction1locale).equals("ZH")) {
                result = "chchinesefemale";
            }

            if (app.getString(R.string.direction1locale).equals("ES")) {
                result = "eurspanishfemale";
            }

            if (app.getString(R.string.direction1locale).equals("CN")) {
                result = "chchinesefemale";
            }

            if (app.getString(R.string.direction1locale).equals("DA")) {
                result = "eurdanishfemale";
            }

            if (app.getString(R.string.direction1locale).equals("HK")) {
                result = "hkchinesefemale";
            }

            if (app.getString(R.string.direction1locale).equals("TW")) {
                result = "twchinesefemale";
            }

            if (app.getString(R.string.direction1locale).equals("KO")) {
                result = "krkoreanfemale";
            }

            if (app.getString(R.string.direction1locale).equals("HU")) {
                result = "huhungarianfemale";
            }

            if (app.getString(R.string.direction1locale).equals("CZ")) {
                result = "eurczechfemale";
            }

            if (app.getString(R.string.direction1locale).equals("CS")) {
                result = "eurczechfemale";
            }

            if (app.getString(R.string.direction1locale).equals("PT")) {
                result = "eurportuguesefemale";
            }

            if (app.getString(R.string.direction1locale).equals("BR")) {
                result = "brportuguesefemale";
            }

            if (app.getString(R.string.direction1locale).equals("FI")) {
                result = "eurfinnishfemale";
            }

            if (app.getString(R.string.direction1locale).equals("FR")) {
                result = "eurfrenchfemale";
            }

            if (app.getString(R.string.direction1locale).equals("NO")) {
                result = "eurnorwegianfemale";
            }

            if (app.getString(R.string.direction1locale).equals("EL")) {
                result = "eurgreekfemale";
            }

            if (app.getString(R.string.direction1locale).equals("AR")) {
                result = "arabicmale";
            }

            if (app.getString(R.string.direction1locale).equals("SV")) {
                result = "swswedishfemale";
            }

            if (app.getString(R.string.direction1locale).equals("CA")) {
                result = "eurcatalanfemale";
            }

            if (app.getString(R.string.direction1locale).equals("TR")) {
                result = "eurturkishfemale";
            }

            if (app.getString(R.string.direction1locale).equals("DE")) {
                result = "eurgermanfemale";
            }

            if (app.getString(R.string.direction1locale).equals("RU")) {
                result = "rurussianfemale";
            }

            if (app.getString(R.string.direction1locale).equals("JP")) {
                result = "jpjapanesefemale";
            }

            if (app.getString(R.string.direction1locale).equals("JA")) {
                result = "jpjapanesefemale";
            }
        } else {
            if (app.getString(R.string.direction2locale).equals("EN")) {
                result = "ukenglishfemale";
            }

            if (app.getString(R.string.direction2locale).equals("PL")) {
                result = "eurpolishfemale";
            }

            if (app.getString(R.string.direction2locale).equals("NL")) {
                result = "eurdutchfemale";
            }

            if (app.getString(R.string.direction2locale).equals("IT")) {
                result = "euritalianfemale";
            }

            if (app.getString(R.string.direction2locale).equals("ZH")) {
                result = "chchinesefemale";
            }

            if (app.getString(R.string.direction2locale).equals("ES")) {
                result = "eurspanishfemale";
            }

            if (app.getString(R.string.direction2locale).equals("CN")) {
                result = "chchinesefemale";
            }

            if (app.getString(R.string.direction2locale).equals("DA")) {
                result = "eurdanishfemale";
            }

            if (app.getString(R.string.direction2locale).equals("HK")) {
                result = "hkchinesefemale";
            }

            if (app.getString(R.string.direction2locale).equals("TW")) {
                result = "twchinesefemale";
            }

            if (app.getString(R.string.direction2locale).equals("KO")) {
                result = "krkoreanfemale";
            }

            if (app.getString(R.string.direction2locale).equals("HU")) {
                result = "huhungarianfemale";
            }

            if (app.getString(R.string.direction2locale).equals("CZ")) {
                result = "eurczechfemale";
            }

            if (app.getString(R.string.direction2locale).equals("CS")) {
                result = "eurczechfemale";
            }

            if (app.getString(R.string.direction2locale).equals("PT")) {
                result = "eurportuguesefemale";
            }

            if (app.getString(R.string.direction2locale).equals("BR")) {
                result = "brportuguesefemale";
            }

            if (app.getString(R.string.direction2locale).equals("FI")) {
                result = "eurfinnishfemale";
            }

            if (app.getString(R.string.direction2locale).equals("FR")) {
                result = "eurfrenchfemale";
            }

            if (app.getString(R.string.direction2locale).equals("NO")) {
                result = "eurnorwegianfemale";
            }

            if (app.getString(R.string.direction2locale).equals("EL")) {
                result = "eurgreekfemale";
            }

            if (app.getString(R.string.direction2locale).equals("AR")) {
                result = "arabicmale";
            }

            if (app.getString(R.string.direction2locale).equals("SV")) {
                result = "swswedishfemale";
            }

            if (app.getString(R.string.direction2locale).equals("CA")) {
                result = "eurcatalanfemale";
            }

            if (app.getString(R.string.direction2locale).equals("TR")) {
                result = "eurturkishfemale";
            }

            if (app.getString(R.string.direction2locale).equals("DE")) {
                result = "eurgermanfemale";
            }

            if (app.getString(R.string.direction2locale).equals("RU")) {
                result = "rurussianfemale";
            }

            if (app.getString(R.string.direction2locale).equals("JP")) {
                result = "jpjapanesefemale";
            }

            if (app.getString(R.string.direction2locale).equals("JA")) {
                result = "jpjapanesefemale";
            }
        }

        return result;
    }

    public TtsSpeaker(MyApp supplied, Activity appActivity, NetworkHelper connectivityChecker) {
        app = supplied;
        checker = connectivityChecker;
        activity = appActivity;

        // The engine binds asynchronously and reports to onInit; registering this object as
        // progress listener lets onStart, onDone and onError keep the speaking flag up to date.
        tts = new TextToSpeech(app, this);
        tts.setOnUtteranceProgressListener(this);
    }

    @SuppressWarnings("deprecation")
    private void speakLegacy(String word) {
        // The older speak call only reports progress to the listener when an utterance id is
        // passed in the params map.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        // QUEUE_FLUSH drops anything still queued or playing so only the new word is heard.
        tts.speak(word, TextToSpeech.QUEUE_FLUSH, map);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakWithId(String word) {
        // Any non-null id makes the progress callbacks fire; this object's hash code serves as
        // one.
        String utteranceId = hashCode() + "";
        tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    /**
     * Creates a new player on each call and registers callbacks that only update the speaking
     * flag: c sets it, the others clear it, and a(Exception) also shows a failure toast.
     */
    public void playRemote (String voiceName) {
        try {
            player =  a_2.a(activity);
            player.a(new b_2() {
                @Override
                public void a() {
                    speaking = false;
                }

                @Override
                public void a(Exception exception) {
                    speaking = false;
                    Toast.makeText(app, app.getString(R.string.playfailed), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void b() {
                    speaking = false;
                }

                @Override
                public void c() {
                    speaking = true;
                }

                @Override
                public void d() {
                    speaking = false;
                }
            });

            player.b(voiceName);
        }
        catch(org.a.b.b ex){
            // Reached when any of the player calls above throws org.a.b.b; player then keeps
            // whatever value it last received, from this call or an earlier one.
            Toast.makeText(app, app.getString(R.string.playfailed), Toast.LENGTH_SHORT).show();
            speaking = false;
        }
    }

    /**
     * Direction 0 is treated as direction 1. Local speech wins whenever findLocale finds a locale;
     * the remote path is tried only otherwise and needs a mapped voice name.
     */
    public void speak(String word, Integer direction) {
        int speakingDirection = direction;
        if (speakingDirection == 0) {
            speakingDirection = 1;
        }

        if (isLocalAvailable(speakingDirection)) {
            speakLocal(word, speakingDirection);
        } else if (isRemoteAvailable(speakingDirection)) {
            speakRemote(word, speakingDirection);
        }
        else {
          Toast.makeText(app, app.getString(R.string.ttsnotinit), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when findLocale finds an engine locale for the direction, 0 counting as 1; false before
     * the engine is ready.
     */
    public Boolean isLocalAvailable(int direction) {
        int speakingDirection = direction;
        if (speakingDirection == 0) {
            speakingDirection = 1;
        }

        Locale speakingLocale = findLocale(speakingDirection);
        if (speakingLocale != null) {
            return  true;
        } else {
            return  false;
        }
    }

    public void speakLocal(String word, Integer direction) {
        // A call made while anything is speaking stops the engine and returns without speaking, so
        // a second tap acts as stop; speaking is not changed here.
        if (speaking) {
            tts.stop();
            return;
        }

        // direction is used as given; a direct call with 0 looks up direction 2, since only the
        // callers that check for 0 map it to 1.
        Locale speakingLocale = findLocale(direction);

        if (speakingLocale != null) {
            tts.setLanguage(speakingLocale);

            // Lollipop and later use the four-argument speak with an utterance id; older versions
            // use the params-map form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                speakWithId(word);
            } else {
                speakLegacy(word);
            }
        }
    }

    public Boolean isRemoteAvailable(int direction) {
        int speakingDirection = direction;
        if (speakingDirection == 0) {
            speakingDirection = 1;
        }

        if (getVoiceName(speakingDirection).equals("none")) {
            return  false;
        } else {
            return  true;
        }
    }

    /**
     * Checks connectivity before creating the player, then passes the word to player.a; a null
     * player after playRemote shows the not-initialised toast.
     */
    public void speakRemote(String word, Integer direction) {
        if (checker.isNetworkAvailable(app)) {
            playRemote(getVoiceName(direction));
            if (player != null) {
                try {
                    player.a(word);
                } catch (org.a.b.a e) {
                    //SDK_BUSY
                    e.printStackTrace();
                    Toast.makeText(app, app.getString(R.string.err_sdkbusy), Toast.LENGTH_SHORT).show();
                } catch (org.a.b.c e) {
                    //NO_INTERNET_CONNECTION
                    Toast.makeText(app, app.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(app, app.getString(R.string.ttsnotinit), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(app, app.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same decision as speak, without speaking: true when a local locale or a remote voice name
     * exists; network access is not checked, so remote speech can still fail afterwards.
     */
    public Boolean canSpeak(int direction) {
        int speakingDirection = direction;
        if (speakingDirection == 0) {
            speakingDirection = 1;
        }

        if (isLocalAvailable(speakingDirection)) {
            return true;
        }

        if (isRemoteAvailable(speakingDirection)) {
            return true;
        }

        return false;
    }

    /**
     * Returns null when the engine is not ready or the app is a reference build. Otherwise the
     * direction's locale code, lower-cased, is matched first against each available locale's
     * language and then, only if nothing matched, against its country; a locale counts only when
     * the engine reports LANG_COUNTRY_AVAILABLE, and the last match in array order wins.
     */
    public Locale findLocale(int direction) {
        Locale result = null;
        if (!ready) {
            return result;
        }

        if (app.isReference) {
            return result;
        }

        String localeFilter = "";
        if (direction == 1) {
            localeFilter = app.getString(R.string.direction1locale).toLowerCase();
        } else {
            localeFilter = app.getString(R.string.direction2locale).toLowerCase();
        }

        Boolean isLocaleAvailable = false;
        Locale [] locales = Locale.getAvailableLocales();
        for (Locale languageLocale : locales) {
            if (languageLocale.getLanguage().toLowerCase().equals(localeFilter)) {
                // Locales the engine reports only as LANG_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE
                // are skipped.
                if (tts.isLanguageAvailable(languageLocale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    isLocaleAvailable = true;
                    result = languageLocale;
                }
            }
        }

        // Example: code "JP" matches no language code, since Japanese is "ja", so this pass
        // matches locales whose country is "jp", such as ja_JP; "BR" likewise finds pt_BR.
        if (!isLocaleAvailable) {
            for (Locale languageLocale : locales) {
                if (languageLocale.getCountry().toLowerCase().equals(localeFilter)) {
                    int val = tts.isLanguageAvailable(languageLocale);
                    if (val == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        result = languageLocale;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onDone(String utteranceId) {
        speaking = false;
    }

    @Override
    public void onError(String utteranceId) {
        speaking = false;
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS or ERROR leaves ready unchanged.
        if(status == TextToSpeech.SUCCESS){
            ready = true;
        }else if(status == TextToSpeech.ERROR){
            ready = false;
        }
    }

    /**
     * Called by the local engine only; the remote player sets speaking through its own callback.
     */
    @Override
    public void onStart(String utteranceId) {
        speaking = true;
    }
}
