/*
 * Lazily builds one shared set of theme options from the asset settings.xml through
 * SettingsParser. These are flags for showing loading after a restart and for native blocks on the
 * home, game and finish screens, plus colours for those blocks, the level numbers, helps remaining
 * and the reward timer. Every value is fixed at construction. A flag is true only when its text
 * equals YES, ignoring case, so a missing key gives false. Colours are parsed after prefixing # to
 * the stored text, so they must be hex digits such as FF0000 or 80FF0000.
 */
package com.telsavik.c;

import android.content.res.AssetManager;
import android.graphics.Color;

import com.telsavik.d.SettingsParser;

import java.util.HashMap;

public class ThemeSettings {
    /**
     * Set by the first getInstance call and returned unchanged by every later call.
     */
    private static ThemeSettings instance;
    // =================== Settings
    private boolean showLoadingAfterRestart;
    private int helpsRemainingColor;
    private int timeToRewardColor;
    private int homeLevelNumberColor;
    private int inGameLevelNumberColor;
    /**
     * Home-screen native group: an enable flag, Bgd, title and Cta colours, a Cta stroke flag with
     * its colour, and a Cta radius flag; the Game and Finish groups below repeat this layout.
     */
    private boolean nativeHome;
    private int nativeHomeBgdColor;
    private int nativeHomeTitleColor;
    private int nativeHomeCtaTextColor;
    private int nativeHomeCtaBgdColor;
    private boolean nativeHomeCtaStroke;
    private int nativeHomeCtaStrokeColor;
    private boolean nativeHomeCtaRadius;
    private boolean nativeGame;
    private int nativeGameBgdColor;
    private int nativeGameTitleColor;
    private int nativeGameCtaTextColor;
    private int nativeGameCtaBgdColor;
    private boolean nativeGameCtaStroke;
    private int nativeGameCtaStrokeColor;
    private boolean nativeGameCtaRadius;
    private boolean nativeFinish;
    private int nativeFinishBgdColor;
    private int nativeFinishTitleColor;
    private int nativeFinishCtaTextColor;
    private int nativeFinishCtaBgdColor;
    private boolean nativeFinishCtaStroke;
    private int nativeFinishCtaStrokeColor;
    private boolean nativeFinishCtaRadius;
    private int nativeAdsTextColor;

    private ThemeSettings(AssetManager am) {
        HashMap<String,String> map = SettingsParser.read(am,"settings.xml");
        // This flag is read from the key showLoadingAfterCMSRestart, which differs from the
        // field's name.
        showLoadingAfterRestart   = "YES".equalsIgnoreCase(map.get("showLoadingAfterCMSRestart"));
        nativeHome                = "YES".equalsIgnoreCase(map.get("nativeHome"));
        // A missing colour key yields the text #null, which Color.parseColor rejects with an
        // IllegalArgumentException, so construction fails.
        nativeHomeBgdColor        = Color.parseColor("#" + map.get("nativeHomeBgdColor"));
        nativeHomeTitleColor      = Color.parseColor("#" + map.get("nativeHomeTitleColor"));
        nativeHomeCtaTextColor    = Color.parseColor("#" + map.get("nativeHomeCtaTextColor"));
        nativeHomeCtaBgdColor     = Color.parseColor("#" + map.get("nativeHomeCtaBgdColor"));
        nativeHomeCtaStroke       = "YES".equalsIgnoreCase(map.get("nativeHomeCtaStroke"));
        nativeHomeCtaStrokeColor  = Color.parseColor("#" + map.get("nativeHomeCtaStrokeColor"));
        nativeHomeCtaRadius       = "YES".equalsIgnoreCase(map.get("nativeHomeCtaRadius"));
        nativeGame                = "YES".equalsIgnoreCase(map.get("nativeGame"));
        nativeGameBgdColor        = Color.parseColor("#" + map.get("nativeGameBgdColor"));
        nativeGameTitleColor      = Color.parseColor("#" + map.get("nativeGameTitleColor"));
        nativeGameCtaTextColor    = Color.parseColor("#" + map.get("nativeGameCtaTextColor"));
        nativeGameCtaBgdColor     = Color.parseColor("#" + map.get("nativeGameCtaBgdColor"));
        nativeGameCtaStroke       = "YES".equalsIgnoreCase(map.get("nativeGameCtaStroke"));
        nativeGameCtaStrokeColor  = Color.parseColor("#" + map.get("nativeGameCtaStrokeColor"));
        nativeGameCtaRadius       = "YES".equalsIgnoreCase(map.get("nativeGameCtaRadius"));
        nativeFinish              = "YES".equalsIgnoreCase(map.get("nativeFinish"));
        nativeFinishBgdColor      = Color.parseColor("#" + map.get("nativeFinishBgdColor"));
        nativeFinishTitleColor    = Color.parseColor("#" + map.get("nativeFinishTitleColor"));
        nativeFinishCtaTextColor  = Color.parseColor("#" + map.get("nativeFinishCtaTextColor"));
        nativeFinishCtaBgdColor   = Color.parseColor("#" + map.get("nativeFinishCtaBgdColor"));
        nativeFinishCtaStroke     = "YES".equalsIgnoreCase(map.get("nativeFinishCtaStroke"));
        nativeFinishCtaStrokeColor= Color.parseColor("#" + map.get("nativeFinishCtaStrokeColor"));
        nativeFinishCtaRadius     = "YES".equalsIgnoreCase(map.get("nativeFinishCtaRadius"));
        nativeAdsTextColor        = Color.parseColor("#" + map.get("nativeAdsTextColor"));
        homeLevelNumberColor      = Color.parseColor("#" + map.get("homeLevelNumberColor"));
        helpsRemainingColor       = Color.parseColor("#" + map.get("helpsRemainingColor"));
        timeToRewardColor         = Color.parseColor("#" + map.get("timeToRewardColor"));
        // The settings key is inGameLevelNumber, without the Color ending.
        inGameLevelNumberColor    = Color.parseColor("#" + map.get("inGameLevelNumber"));
        // read returns the parser's own stored map rather than a copy, so this clear also empties
        // the values the parser holds.
        map.clear();
    }

    /**
     * am is used only when no instance exists yet, so the first caller's assets decide the values
     * for all later callers.
     */
    public static ThemeSettings getInstance(AssetManager am) {
        if (instance == null) instance = new ThemeSettings(am);
        return instance;
    }

    public boolean isShowLoadingAfterRestart() {
        return showLoadingAfterRestart;
    }

    public int getHelpsRemainingColor() {
        return helpsRemainingColor;
    }

    public int getHomeLevelNumberColor() {
        return homeLevelNumberColor;
    }

    public int getTimeToRewardColor() {
        return timeToRewardColor;
    }

    public int getInGameLevelNumberColor() {
        return inGameLevelNumberColor;
    }

    /**
     * Colours for the home block are parsed whether or not this flag is set, so they must be valid
     * even when it is false.
     */
    public boolean isNativeHome() {
        return nativeHome;
    }

    public int getNativeHomeBgdColor() {
        return nativeHomeBgdColor;
    }

    public int getNativeHomeTitleColor() {
        return nativeHomeTitleColor;
    }

    public int getNativeHomeCtaTextColor() {
        return nativeHomeCtaTextColor;
    }

    public int getNativeHomeCtaBgdColor() {
        return nativeHomeCtaBgdColor;
    }

    public boolean isNativeHomeCtaStroke() {
        return nativeHomeCtaStroke;
    }

    public int getNativeHomeCtaStrokeColor() {
        return nativeHomeCtaStrokeColor;
    }

    public boolean isNativeHomeCtaRadius() {
        return nativeHomeCtaRadius;
    }

    public int getNativeFinishBgdColor() {
        return nativeFinishBgdColor;
    }

    public int getNativeFinishTitleColor() {
        return nativeFinishTitleColor;
    }

    public int getNativeFinishCtaTextColor() {
        return nativeFinishCtaTextColor;
    }

    public int getNativeFinishCtaBgdColor() {
        return nativeFinishCtaBgdColor;
    }

    public boolean isNativeFinishCtaStroke() {
        return nativeFinishCtaStroke;
    }

    public int getNativeFinishCtaStrokeColor() {
        return nativeFinishCtaStrokeColor;
    }

    public boolean isNativeFinishCtaRadius() {
        return nativeFinishCtaRadius;
    }

    public boolean isNativeGame() {
        return nativeGame;
    }

    public boolean isNativeFinish() {
        return nativeFinish;
    }
}
