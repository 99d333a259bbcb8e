/*
 * Reads line-based text into a table of section name to key/value table, while sectionNames keeps
 * the sections in first-seen order, which the hash tables do not.
 */
package com.lantarex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses valid ini files into key-value pairs organised into named
 * sections.
 */
public class IniFile
{
    public class BadFormatException extends Exception {
        public static final long serialVersionUID = 1L;
    }

    protected Hashtable<String, Hashtable<String, String>> sections;
    protected Vector<String> sectionNames;

    public IniFile()
    {
        sections = new Hashtable<String, Hashtable<String, String>>();
        sectionNames = new Vector<String>();
    }

    /**
     * Lines are decoded with the platform default charset and are not trimmed, so an indented
     * header or comment counts as neither. Repeating a header reopens that section's existing
     * table, and a later key overwrites an earlier one.
     */
    public void parse(InputStream source) throws IOException, BadFormatException
    {
        Hashtable<String, String> currentSection = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(source));

        String line;
        while ((line = reader.readLine()) != null)
        {
            if (line.startsWith("#"))
            {
                // comment
                continue;
            }

            if (line.startsWith("[") && line.endsWith("]"))
            {
                // section header
                String newSection = line.substring(1, line.length()-1);
                if (sections.containsKey(newSection))
                {
                    currentSection = sections.get(newSection);
                }
                else
                {
                    currentSection = new Hashtable<String, String>();
                    sections.put(newSection, currentSection);
                    sectionNames.add(newSection);
                }
                continue;
            }

            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". Lines with no
            // '=' or starting with one are skipped, but a key before any header throws.
            int index = line.indexOf("=");
            if (index > 0)
            {
                // key/value assignment
                String key = line.substring(0, index);
                String value = line.substring(index+1);
                if (currentSection == null)
                {
                    throw new BadFormatException();
                }
                currentSection.put(key, value);
                continue;
            }
        }
    }

    /**
     *  Get a value from the ini file
     *  @Return The value string, or null if invalid.
     */
    public String get(String section, String key)
    {
        Hashtable<String, String> sectionData = sections.get(section);
        if (sectionData == null)
        {
            return null;
        }
        // Hashtable rejects a null section or key with NullPointerException.
        return sectionData.get(key);
    }

    /**
     * Get all sections parsed by this class.
     * @return Map of section names to their key-value pairs.
     */
    public Hashtable<String, Hashtable<String, String>> allSections()
    {
        // The live table is returned, so caller changes alter this parser's data.
        return sections;
    }
}
