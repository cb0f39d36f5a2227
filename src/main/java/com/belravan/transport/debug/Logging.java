package com.belravan.transport.debug;

import com.belravan.ext.io.StringReader;
import com.belravan.ext.util.Log;
import com.belravan.ext.util.Properties;
import com.belravan.ext.util.logging.Level;
import com.belravan.transport.io.PropertyFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

/**
 * Logging.java
 *
 * Tool for handling the log level. Controlled through settings
 * in /Logger-settings.props.
 *
 */
public class Logging
{
  private static Settings m_settings;
  
  /**
   * Initialize logger.
   */
  public static void init()
  {    
    m_settings = new Settings();    
    m_settings.load();
  }
  
  /**
   * Test whether the specified level is loggable. Use as a check
   * to avoid doing unnecessary work. The Log class additionally
   * does the test before adding log records.
   * 
   * @param level symbolic level: 0 = off, 1 = ERROR, 2 = INFO, anything else = all
   */
  public static boolean isLoggable(int level)
  {
    // Same symbol-to-level table as setLogLevel and the reverse mapping in Settings.save; change
    // all three together.
    int fLevel;
    switch (level)
    {
    case 0:
      fLevel = Integer.MAX_VALUE;
      break;
    case 1:
      fLevel = Level.ERROR;
      break;
    case 2:
      fLevel = Level.INFO;
      break;
    // Any symbol other than 0, 1 or 2 (3 included) maps to MIN_VALUE, so every record passes.
    default:
      fLevel = Integer.MIN_VALUE;
      break;
    }
    return Log.isLoggable(fLevel);
  }
  
  /**
   * Do the actual work of setting the log level.
   * @param level symbolic form of log level; used in Log property file.
   */
  private static void setLogLevel(int level)
  {
    // Level 0 becomes MAX_VALUE so nothing is logged; 1 and 2 become ERROR and INFO.
    int fLevel;
    switch (level)
    {
    case 0:
      fLevel = Integer.MAX_VALUE;
      break;
    case 1:
      fLevel = Level.ERROR;
      break;
    case 2:
      fLevel = Level.INFO;
      break;
    default:
      fLevel = Integer.MIN_VALUE;
      break;
    }
    Log.setLevel(fLevel);
  }
  
  /**
   * Update the logger settings with a new set from XML data.
   * @param data is the settings XML as a UTF file.
   */
  public static boolean setSettings(DataInputStream data)
  {
    // The stored level is reloaded first, so the file's value stays in force if the XML has no
    // usable debugLevel; the result is then written back. Returns true even when the XML fails to
    // parse, since those errors are only logged inside Settings.
    try
    {
      String str = data.readUTF();
      m_settings = new Settings();
      m_settings.load();
      m_settings.setSettings(str);
      m_settings.save();
      return true;
    }
    catch (IOException e)
    {
      Log.error("Logging","setSettings", "Error: " + e);
      return false;
    }
  }

  /**
   * Logger settings.
   */
  private static class Settings
  {
    /**
     * Constructor that creates a new settings object.
     */
    public Settings()
    {
    }

    /**
     * Load settings.
     */
    public void load()
    {
      Properties props;
      try
      {
        props = PropertyFile.load("/Logger-settings.props");
      }
      catch (IOException e)
      {
        Log.warn("Logging.Settings","load", "Can't load '/Logger-settings.props': " + e);
        props = new Properties();
      }

      // A missing or non-numeric logLevel makes parseInt throw, and the level falls back to 2
      // (INFO).
      String str = props.getProperty("logLevel");
      int level;
      try
      {
        level = Integer.parseInt(str);
      }
      catch (NumberFormatException e)
      {
        level = 2;
      }
      setLogLevel(level);
    }
    
    /**
     * Set the logger settings with the supplied XML.
     * @param settings are the XML embedded settings.
     */
    public void setSettings(String settings)
    {
      try
      {
        StringReader reader = new StringReader(settings);
        XMLElement xml = new XMLElement();
        xml.parseFromReader(reader);
        Enumeration children = xml.enumerateChildren();
        String logLevelString = null;
        while (children.hasMoreElements())
        {
          XMLElement current = (XMLElement)children.nextElement();
          // If several debugLevel elements appear, the last one wins.
          if (current.getName().equals("debugLevel"))
          {
            logLevelString = current.getContent();
          }
        }
        if (logLevelString != null)
        {
          int logLevel = 0;
          try
          {
            logLevel = Integer.parseInt(logLevelString);
            setLogLevel(logLevel);
            Log.info("Logging.Settings","setSettings", "Changed log level to: " + logLevel);
          }
          catch (NumberFormatException e)
          {
            Log.error("Logging.Settings","setSettings", "Bad log level: " + logLevelString);
          }
        }
        
      }
      catch (XMLParseException e)
      {
        Log.error("Logging.Settings","setSettings", "Parse error: " + e + " settings=" + settings);
      }
      catch (IOException e)
      {
        Log.error("Logging.Settings","setSettings", "I/O error: " + e);
      }
    }

    /**
     * Save settings.
     */
    public void save() throws IOException
    {
      Properties props;
      try
      {
        props = PropertyFile.load("/Logger-settings.props");
      }
      catch (IOException e)
      {
        Log.warn("Logging.Settings","save", "Load error for '/Logger-settings.props': " + e);
        props = new Properties();
      }

      // map the Log level back to its symbolic form
      int level;
      // Only INFO, ERROR and MAX_VALUE map back to their own symbols. Any other level is saved as 3,
      // which reloads as MIN_VALUE.
      switch (Log.getLevel())
      {
      case Level.INFO:
        level = 2;
        break;
      case Level.ERROR:
        level = 1;
        break;
      case Integer.MAX_VALUE:
        level = 0;
        break;
      default:
        level = 3;
        break;
      }
      props.setProperty("logLevel", Integer.toString(level));
      PropertyFile.store(props, "/Logger-settings.props");
    }
  }

}
