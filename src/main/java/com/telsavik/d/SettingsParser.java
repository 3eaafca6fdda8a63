/*
 * Parses a flat XML asset into a map from each element's local name to its text, for the keys read
 * by ThemeSettings. read stores the file name on the shared instance and runs load, which feeds
 * the SAX callbacks. It then returns the instance's own map, not a copy. The map is cleared only
 * when a settings element starts, so entries from an earlier read stay if the next file is missing
 * or lacks that element.
 */
package com.telsavik.d;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SettingsParser extends DefaultHandler {
    private static SettingsParser instance;
    private boolean loaded = false;
    private StringBuffer text = new StringBuffer();
    private HashMap<String,String> values = new HashMap<>();
    private String fileName;


    private SettingsParser() {}

    private static synchronized SettingsParser getInstance() {
        if (instance == null) instance = new SettingsParser();
        return instance;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Every start tag clears the buffer, so each leaf element's value is exactly its own text.
        text.setLength(0);
        if ("settings".equalsIgnoreCase(localName)) {
            values.clear();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("settings".equalsIgnoreCase(localName)) {
            loaded = true;
        } else {
            // Any closing tag other than settings stores its text under its local name; a repeated
            // name keeps the last value.
            values.put(localName, text.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }


    /**
     * Opens the file named by the last read call; failures to open or parse are swallowed and
     * leave values as the callbacks left them.
     */
    private boolean load(AssetManager am)
    {
        boolean result = false;
        SAXParserFactory    factory = SAXParserFactory.newInstance();
        try
        {
            SAXParser parser = factory.newSAXParser();
            ParserAdapter adapter = new ParserAdapter(parser.getParser());
            adapter.setContentHandler(this);
            try (InputStream stream = am.open(fileName))
            {
                adapter.parse(new InputSource(stream));
                result = loaded;
            } catch (IOException e) {
                // settings file not found — ignore
            }
        } catch (ParserConfigurationException e) {
            // XML parser not present — ignore
        } catch (SAXException e) {
            // non well formed settings file
        }
        return result;
    }

    private HashMap<String,String> getValues() { return values; }

    // =================================================== PUBLIC
    public static HashMap<String,String> read(AssetManager am ,String fileName) {
        SettingsParser instance = getInstance();
        instance.fileName = fileName;
        instance.load(am);
        return instance.getValues();
    }

}
