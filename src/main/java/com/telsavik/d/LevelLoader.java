/*
 * Reads the asset levels.xml with a SAX parser and turns the text of each level element into an
 * int array of comma-separated numbers. getLevels takes the shared instance and runs load, whose
 * parse drives the callbacks below to fill levelStrings. buildLevels then converts those strings.
 * Both lists are instance fields that are cleared and reused, so each call returns the same list
 * object, which the next call overwrites. Open and parse failures are swallowed, and buildLevels
 * still runs on whatever levelStrings holds.
 */
package com.telsavik.d;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

// singleton class : use getLevels only
public class LevelLoader extends DefaultHandler
{
    private static LevelLoader instance;
    private boolean levelsLoaded = false;
    private boolean inLevel      = false;
    /**
     * Raw text of each non-empty level element, in document order; cleared at the start of each
     * document.
     */
    private ArrayList<String> levelStrings = new ArrayList<>();
    private ArrayList<int[]>  levels       = new ArrayList<>();
    private StringBuilder text = new StringBuilder();

    private LevelLoader() {}

    private static synchronized LevelLoader getInstance()
    {
        if (instance == null) instance = new LevelLoader();
        return instance;
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        levelStrings.clear();
        levels.clear();
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Each level element restarts the text buffer, so only that element's characters are
        // collected.
        if ("level".equalsIgnoreCase(qName)) {
            inLevel = true;
            text.setLength(0);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        if ("levels".equalsIgnoreCase(localName)) {
            levelsLoaded = true;
        } else if ("level".equalsIgnoreCase(qName)) {
            // Empty level elements are skipped, so list positions count only levels that have
            // text.
            if (text.length() > 0) levelStrings.add(text.toString());
            inLevel = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // SAX may deliver one element's text in several chunks, so the chunks are appended.
        if (inLevel) text.append(ch, start, length);
    }

    private boolean load(AssetManager am)
    {
        boolean result = false;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try
        {
            SAXParser parser  = factory.newSAXParser();
            // ParserAdapter wraps the parser's SAX1 Parser so this handler receives SAX2
            // ContentHandler callbacks.
            ParserAdapter adapter = new ParserAdapter(parser.getParser());
            adapter.setContentHandler(this);
            try (InputStream stream = am.open("levels.xml"))
            {
                adapter.parse(new InputSource(stream));
                result = levelsLoaded;
            } catch (IOException e) {
                // levels.xml not found — ignore
            }
        } catch (ParserConfigurationException e) {
            // XML parser not present — ignore
        } catch (SAXException e) {
            // non well formed levels.xml
        }
        return result;
    }

    private ArrayList<int[]> buildLevels()
    {
        int size = levelStrings.size();
        levels.clear();
        for (int i = 0; i < size; i++) {
            // Example: text 3,1,2 becomes {3,1,2}; a space or newline beside a number makes
            // parseInt throw NumberFormatException, which nothing here catches.
            String[] parts  = levelStrings.get(i).split(",");
            int[]    values = new int[parts.length];
            for (int j = 0; j < parts.length; j++) {
                values[j] = Integer.parseInt(parts[j]);
            }
            levels.add(values);
        }
        return levels;
    }


    // =================================================== PUBLIC
    public static ArrayList<int[]> getLevels(AssetManager am)
    {
        LevelLoader ll = getInstance();
        ll.load(am);
        return ll.buildLevels();
    }
}
