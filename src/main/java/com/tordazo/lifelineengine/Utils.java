/*
 * Static helpers for strings and bundled assets. join concatenates text, readFileFromAssets
 * returns an asset's lines, and readLanguageFileFromAssets turns a strings-style XML asset into a
 * name-to-text map. The XML reader folds the font size entry for the current device class into one
 * key. The readers report failures by printing and returning whatever they collected up to that
 * point.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {
    public static String join(List<String> list, String delim) {
        StringBuilder builder = new StringBuilder();
        // The delimiter is empty for the first item and set afterwards, so it appears only between
        // items: [a, b, c] with "," gives a,b,c. A null or empty list gives an empty string.
        String loopDelim = "";
        if (list == null)
            return "";
        for (String s : list) {
            builder.append(loopDelim).append(s);
            loopDelim = delim;
        }
        return builder.toString();
    }

    public static List<String> readFileFromAssets (String filename, Context context){

        List<String> fileString = new ArrayList<String>();
        StringBuilder buf=new StringBuilder();
        try {
            BufferedReader in =
                    new BufferedReader(
                            new InputStreamReader(context.getAssets().open(filename), "UTF-8"));
            String str;
            // Lines are stored without their terminators and decoded as UTF-8.
            str = in.readLine();
            while ((str) != null) {
                fileString.add(str);
                str = in.readLine();
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileString;


    }
    /**
     * Keys come from each start tag's name attribute and values from the text that immediately
     * follows that tag. Tags without the attribute or without following text are skipped.
     */
    public static HashMap readLanguageFileFromAssets (String filename, Context context){

        HashMap dictionary = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();

        try (InputStream asset = context.getAssets().open(filename)) {

            parser.setInput(asset, "UTF-8");

            int eventType = parser.getEventType();

            while(eventType != XmlPullParser.END_DOCUMENT){
                if(eventType == XmlPullParser.START_TAG){
                   try {

                       String attributeName = parser.getAttributeValue(null, "name");
                       // Advances past the start tag, so the outer loop's next call continues
                       // after this entry's text.
                       int type = parser.next();
                       if (type == XmlPullParser.TEXT && attributeName != null) {
                           // Font entries are picked by device type and stored under a single key
                           if (attributeName.contains("font")){
                               // With is_tablet true, a name such as font_size_tablet is stored as
                               // font_size. Names containing font but not the variant for this
                               // device are dropped, and a later match overwrites an earlier one.
                               if (context.getResources().getBoolean(R.bool.is_tablet) && attributeName.contains("tablet")){
                                   dictionary.put("font_size", parser.getText());
                               }
                               else if (!context.getResources().getBoolean(R.bool.is_tablet)&& attributeName.contains("phone")) {
                                   dictionary.put("font_size", parser.getText());
                               }
                           }
                           else {
                               dictionary.put(attributeName, parser.getText());
                           }
                       }
                   }

                       catch (Exception e){

                       }

                }
                else if (eventType == XmlPullParser.END_TAG){
                    String tagName = parser.getName();

                    // Stops at the closing resources tag, ignoring case, without reading any
                    // further.
                    if (tagName.equalsIgnoreCase("resources")){
                        return dictionary;
                    }
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
                            }



        return dictionary;


    }

}
