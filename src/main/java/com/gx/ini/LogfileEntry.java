/*
 * Pairs a timestamp with a message and orders entries by time, then by message, so sorted sets
 * keep them in time order. Equality ignores message case, and hashCode lower-cases the message to
 * agree with it.
 */
package com.gx.ini;

import java.util.GregorianCalendar;

public class LogfileEntry implements Comparable<LogfileEntry> {
    private GregorianCalendar occuredAt=null;
    private String msg=null;
    
    /**
     * Neither value is checked; a null message or time makes equals, hashCode and compareTo throw.
     */
    public LogfileEntry(GregorianCalendar occuredAt, String msg) {
        super();
        setOccuredAt(occuredAt);
        setMsg(msg);
    }

    /**
     * @return the occuredAt
     */
    public GregorianCalendar getOccuredAt() {
        return occuredAt;
    }

    /**
     * @param occuredAt the occuredAt to set
     */
    private void setOccuredAt(GregorianCalendar occuredAt) {
        this.occuredAt = occuredAt;
    }

    /**
     * @return the msg
     */
    public String getMsg() {
        return msg;
    }

    /**
     * @param msg the msg to set
     */
    private void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean before (LogfileEntry newLogfileEntry) {
      return (occuredAt.before(newLogfileEntry.getOccuredAt()));  
    } 
    
    public boolean after (LogfileEntry newLogfileEntry) {
        return (occuredAt.after(newLogfileEntry.getOccuredAt()));  
    }
    
    public boolean equals (LogfileEntry logfilentry) {
        return (msg.equalsIgnoreCase(logfilentry.getMsg()) & occuredAt.equals(logfilentry.getOccuredAt()));
    }
    
    /**
     * Routes to the typed overload, so an entry equals only another LogfileEntry with an equal
     * calendar and a message matching without regard to case.
     */
    public boolean equals (Object logfilentry) {
        if (! (logfilentry instanceof LogfileEntry)) return (false);
        return (equals((LogfileEntry)logfilentry));
    }      

    public int hashCode() {
        return (msg.toLowerCase().hashCode() ^ occuredAt.hashCode());
    }

    /**
     * Two entries at the same instant whose messages differ only in case compare as 0 through
     * equals, so a TreeSet keeps just one of them; otherwise the case-sensitive String order
     * decides.
     */
    public int compareTo(LogfileEntry newLogfileEntry) {
        if ( occuredAt.before(newLogfileEntry.getOccuredAt())) return -1; 
        if ( occuredAt.after(newLogfileEntry.getOccuredAt())) return 1;
        if (equals (newLogfileEntry)) return (0);
        // if timestamps are equal, compare messages.
        return (getMsg().compareTo(newLogfileEntry.getMsg())); 
    }
    
}
