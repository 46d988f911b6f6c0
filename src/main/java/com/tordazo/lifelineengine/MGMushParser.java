/*
 * Maps a line of story text to a display colour by finding which of a fixed set of speaker tags
 * wraps part of it. It then looks up that speaker's hex string in one of two tables, one for the
 * phone and one for the watch. returnCharacterName feeds both getCharacterColorFromLine variants,
 * and Color.parseColor turns the hex string into an int.
 */
package com.tordazo.lifelineengine;

import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MGMushParser {
    /**
     * returnCharacterName checks the names in this array order, so when a line carries several tag
     * pairs the earliest name listed here wins.
     */
    static String[] CharacterNames = {"max", "rand", "lh", "monk", "grn", "cart"};

    public static int getCharacterColorFromLine(String line) {
        return getColorForCharacter(returnCharacterName(line));
    }

    public static int getCharacterColorFromLineWatch(String line) {
        return getColorForCharacterWatch(returnCharacterName(line));
    }

    public static int getColorForCharacter(String pov) {
        return Color.parseColor(getStringForCharacter(pov));
    }

    public static int getColorForCharacterWatch(String pov) {
        return Color.parseColor(getStringForCharacterWatch(pov));
    }

    /**
     * Any name outside the six cases, including the "Arika" fallback from returnCharacterName,
     * gets black here, while the watch table gives white for the same input.
     */
    public static String getStringForCharacter(String pov) {
        String color;
        switch (pov) {
            case "max":
                color = "#610086";
                break;
            case "rand":
                color = "#F8F8F8";
                break;
            case "lh":
                color = "#00327a";
                break;
            case "monk":
                color = "#700007";
                break;
            case "grn":
                color = "#17700f";
                break;
            case "cart":
                color = "#4b1a00";
                break;
            default:
                color = "#000000";
                break;
        }
        return color;
    }

    public static String getStringForCharacterWatch(String pov) {
        String color;
        switch (pov) {
            case "max":
                color = "#d369d7";
                break;
            case "rand":
                color = "#F8F8F8";
                break;
            case "lh":
                color = "#71a2e9";
                break;
            case "monk":
                color = "#d59195";
                break;
            case "grn":
                color = "#72b400";
                break;
            case "cart":
                color = "#e08c28";
                break;
            default:
                color = "#ffffff";
                break;
        }
        return color;
    }

    public static String returnCharacterName(String text) {
        for (String character : CharacterNames) {
            // For "max" the pattern is <max>(.+?)</max>. The body needs at least one character, so
            // "<max></max>" does not match, and an opening tag without its closing tag is ignored.
            // Example: "<lh>hello</lh>" yields "lh", which the phone table maps to "#00327a". A
            // new Pattern is compiled for each name on every call.
            Pattern pattern = Pattern.compile("(<" + character + ">)(.+?)(<\\/" + character + ">)");
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                return character;
            }
        }

        return "Arika";
    }
}
