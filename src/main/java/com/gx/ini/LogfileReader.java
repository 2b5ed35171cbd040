/*
 * Reads a comma-separated log file into a JSON object that lists its events in time order.
 * parseLogfile turns each well-formed line into a LogfileEntry and collects them in a TreeSet,
 * which sorts them and drops duplicates. It passes that set to makeLogEntriesListToJSONObject to
 * build the result. It returns null when the file cannot be found, read or opened.
 */
package com.gx.ini;

import com.gx.utils.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogfileReader {    
    
    public static JSONObject parseLogfile (File logfile) {
        TreeSet<LogfileEntry> listOfEntries =null;
        String line=null;
                
        // A missing or unreadable file yields null rather than an empty object, so callers must
        // check for null.
        if ( null==logfile || !logfile.exists() || !logfile.canRead()) {
          System.err.println("LogfileReader: Error cannot find or open logfile["+logfile+"]"); 
          return null;
        }
        
        listOfEntries=new TreeSet<LogfileEntry>();
        FileReader fr=null;
        BufferedReader lfr=null;
        
        try {
             fr = new FileReader(logfile);
             lfr = new BufferedReader(fr);
             
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            Helper.printlnDebug("LogfileReader: parseLogfile: opening Reader, caught Exception["+e.getMessage()+"]!",9);
            return (null);
        }
        
        try {
             // each line starts with month/day/year, then hour:minute:second, then the message
             while (null !=  (line = lfr.readLine()) ) {
                 int first_comma_in_line = line.indexOf(",");
                 if ( -1 == first_comma_in_line) continue;
                 
                 String dateinalog=line.substring(0, first_comma_in_line);
                 int second_comma_in_line = line.indexOf(",", first_comma_in_line+1);
                 if ( -1 == second_comma_in_line) continue;
                 
                 String timeinalog=line.substring(first_comma_in_line+1, second_comma_in_line);
                 String [] oklogtime = timeinalog.split(":"); 
                 String [] oklogdate = dateinalog.split("/"); 
                 // Lines without two commas, or without three date parts and three time parts, are
                 // skipped silently.
                 if (3 != oklogtime.length || 3 != oklogdate.length) continue;
                 GregorianCalendar logcal;
                 try {
                     // Months in the file count from 1 while Calendar counts from 0, hence the
                     // minus one; the calendar is lenient, so a month of 13 rolls into January of
                     // the next year and an hour of 25 into 01 of the next day.
                     logcal = new GregorianCalendar(Integer.parseInt(oklogdate[2]), Integer.parseInt(oklogdate[0])-1, Integer.parseInt(oklogdate[1]), Integer.parseInt(oklogtime[0]), Integer.parseInt(oklogtime[1]), Integer.parseInt(oklogtime[2]));
                 } catch (NumberFormatException nfe) { continue; } // a line with no numeric date is skipped like one with no commas
                 // The message is everything after the second comma, so it may itself contain
                 // commas.
                 String msg = line.substring(second_comma_in_line+1, line.length());
                                 
                 LogfileEntry logentry = new LogfileEntry(logcal, msg); 
                 // An entry equal to one already in the set is dropped.
                 listOfEntries.add(logentry);
             }
        }
        catch (Exception e) {
            e.printStackTrace();
            Helper.printlnDebug("LogfileReader: parseLogfile: caught Exception["+e.getMessage()+"]!",9);
        }
        finally {
            try { lfr.close(); } catch (Exception e) {}
        }
        
        
        return (makeLogEntriesListToJSONObject(listOfEntries));
        
    }
    
    /**
     * Builds an object holding one events array; each event has year, month counted from 1, day,
     * hour of the 24-hour day, minute, second and message. With no entries it returns an empty
     * object that has no events key.
     */
    private static JSONObject makeLogEntriesListToJSONObject (TreeSet<LogfileEntry> listOfEntries) {
        JSONObject logreturn = new JSONObject();
        JSONArray logreturnevents=new JSONArray();
        
        Iterator<LogfileEntry>itr = listOfEntries.iterator();
        
        while (itr.hasNext()) {
            JSONObject jsonevent = new JSONObject();
            LogfileEntry logentry = itr.next();
            try {
                Calendar cal=logentry.getOccuredAt();
                     
                jsonevent.put("year", cal.get( Calendar.YEAR ));
                jsonevent.put("month", cal.get( Calendar.MONTH ) + 1);
                jsonevent.put("day", cal.get( Calendar.DAY_OF_MONTH ));
                jsonevent.put("hour", cal.get( Calendar.HOUR_OF_DAY ));
                jsonevent.put("minute", cal.get( Calendar.MINUTE ));
                jsonevent.put("second", cal.get( Calendar.SECOND ));
                jsonevent.put("message", logentry.getMsg());
                 }
            catch (JSONException e) {
                e.printStackTrace();
                 }
            catch (Exception e) {
                Helper.printlnDebug("LogfileReader: parseLogfile: caught Exception["+e.getMessage()+"]!",9);
            }         
            // An event whose puts failed is still added, holding only the fields set before the
            // failure.
            logreturnevents.put(jsonevent);
        }
        if (0 < logreturnevents.length()) { 
            try {
                logreturn.put("events", logreturnevents);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
            }
        }    
        return (logreturn);
        
    }
    
}
