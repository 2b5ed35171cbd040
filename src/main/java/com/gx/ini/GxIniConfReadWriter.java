/*
 * Reads and writes one set of service settings as a JSON object, from an INI file on Linux, VMA
 * and Mac hosts or from registry values on Windows. The constructor picks the platform once from
 * Helper.getHostOS() and runs the matching init, and every public method checks the initialized
 * flag and then dispatches on the platform flags. On Windows, registry value names are translated
 * to the INI-style names on read (getLinName) and back on write (getWinName), and several values
 * are reshaped on the way. The mail settings are merged into the same JSON on read, with text
 * fields Base64-encoded, and putJSONBlatConf decodes them again on write.
 */
package com.gx.ini;

import com.gx.utils.GxJnaRegistryHandler;
import com.gx.utils.GxWinRegElement;
import com.gx.utils.GxWinRegElement.RegType;
import com.gx.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

import org.ini4j.Config;
import org.ini4j.Options;
import org.json.JSONObject;

/**
 * Settles on a platform in its constructor; an instance is meant for one host and never switches
 * platform afterwards.
 */
public class GxIniConfReadWriter {

    /**
     * Main INI file and its parsed options; both stay null on Windows, which is why the get,
     * remove and count methods check myOpt.
     */
    private File myIniFile = null;
    private Options myOpt = null;

    /**
     * Optional INI file of default values; getLinRCCMDConfAsJSON reads it first so the main file
     * overrides it key by key.
     */
    private File defRccmdCfgFile = null;
    private Options defRccmdCfgOpt = null;

    /**
     * Set only by a successful init; an unknown host string leaves it false, so every public
     * method then returns null, false or -1.
     */
    private boolean initialized = false;
    private String  hostos = null;
    private boolean isLinux = false;
    private boolean isMac = false;
    private boolean isVMA = false;
    private boolean isWin = false;
    /**
     * Registry root and subkey for the service parameters, set only by initWin.
     */
    private String rccmdParamsLocation = null;
    private String rccmdParamsRoot = null;
    /**
     * Install directory used to build default script paths in getWinRCCMDConfAsJSON.
     */
    private String rccmdPath = null;

    /**
     * Registry subkeys read for the mail settings; getWinBlatConfAsJSON prefers curBlatLocation
     * and falls back to oldBlatLocation.
     */
    private String oldBlatLocation;
    private String curBlatLocation;

    /**
     * VMA counts as Linux, so isLinux and isVMA are both true there. On Windows the file name
     * arguments are ignored and no File objects are built.
     */
    public GxIniConfReadWriter(String iniFileName, String defRccmdCfgName, String rccmd) throws org.ini4j.InvalidFileFormatException, java.io.IOException {
        rccmdPath = rccmd;
        hostos = Helper.getHostOS();
        if ("vma".equals(hostos)) { isVMA = true; }

        if ("lin".equals(hostos) || "vma".equals(hostos)) {
            isLinux = true;
            myIniFile = new File(iniFileName);
            if (null != defRccmdCfgName) {defRccmdCfgFile = new File(defRccmdCfgName);}
            initialized = initLin();
        } else if("win".equals(hostos)) {
            isWin = true;
            initialized = initWin();
        } else if ("mac".equals(hostos)){
            isMac = true;
            myIniFile = new File(iniFileName);
            if (null != defRccmdCfgName) {defRccmdCfgFile = new File(defRccmdCfgName);}
            initialized = initMac();
        }
    }

    /**
     * Returns false rather than throwing when either file cannot be parsed or read, leaving the
     * instance uninitialized.
     */
    private boolean initLin() throws org.ini4j.InvalidFileFormatException, java.io.IOException {

        try {
            myOpt = new Options(myIniFile);
        } catch (org.ini4j.InvalidFileFormatException e) {
            System.err.println("cannot parse file [" + myIniFile + "]");
            return false;
        } catch (Exception e) {
            System.err.println("cannot read file [" + myIniFile + "]");
            return false;
        }

        // The Config is set after the Options constructor has already loaded the file, and the
        // same Config object is shared with the default options.
        Config iniConfig = new Config();
        iniConfig.setStrictOperator(true);
        iniConfig.setEmptyOption(true);
        iniConfig.setEmptySection(true);
        iniConfig.setGlobalSection(true);
        iniConfig.setUnnamedSection(true);
        myOpt.setConfig(iniConfig);

        if (null != defRccmdCfgFile) {
            try {
                defRccmdCfgOpt = new Options(defRccmdCfgFile);
            } catch (org.ini4j.InvalidFileFormatException e) {
                System.err.println("cannot parse file [" + defRccmdCfgFile + "]");
                return false;
            } catch (Exception e) {
                System.err.println("cannot read file [" + defRccmdCfgFile + "]");
                return false;
            }
            defRccmdCfgOpt.setConfig(iniConfig);
        }

        return true;
    }

    /**
     * Mac uses exactly the Linux file handling.
     */
    private boolean initMac() throws org.ini4j.InvalidFileFormatException, java.io.IOException {
        return initLin();
    }

    /**
     * Only sets registry locations; nothing is read here, so a missing registry key shows up later
     * as an empty result, not as an init failure.
     */
    private boolean initWin() {
        rccmdParamsLocation = "SYSTEM\\CurrentControlSet\\services\\RCCMD\\Parameters";
        rccmdParamsRoot = "HKEY_LOCAL_MACHINE";
        oldBlatLocation = "SOFTWARE\\Public Domain\\Blat";
        curBlatLocation = "";
        return true;
    }

    /**
     * Returns null when uninitialized or when a platform reader gives null. Adds two flags:
     * hostOSIsLinux is true on Linux, VMA and Mac, and hostOSIsVMA only on VMA.
     */
    public JSONObject getRCCMDConfAsJSON() {
        if (!isInitialized()) {return null;}

        JSONObject rccmdJObj = null;
        if (isLinux) {
            rccmdJObj = getLinRCCMDConfAsJSON();
        } else if (isMac){
            rccmdJObj = getMacRCCMDConfAsJSON();
        } else if (isWin) {
            rccmdJObj = getWinRCCMDConfAsJSON();
        }

        if (null == rccmdJObj) {return null;}

        try{
            rccmdJObj.put("hostOSIsLinux", ( isLinux || isMac ));
            rccmdJObj.put("hostOSIsVMA", isVMA);
        } catch (Exception e) {}


        return rccmdJObj;
    }

    /**
     * Maps a registry value name to its INI-style name, for example Port to ListenPort and
     * UpsManCheckAlive to AliveEnabled. Unknown names give null. The map is rebuilt on every call.
     */
    private String getLinName(String winName) {
        TreeMap<String, String> nameMap = new TreeMap<String, String>();
        nameMap.put("AlivePort","AlivePort");
        nameMap.put("AlivePrg","AliveProg");
        nameMap.put("ExecutePrg","ShutdownProg");
        nameMap.put("ExtraTimeMinutes","ExtraTimeMinutes");
        nameMap.put("InstallationMode","InstallationMode");
        nameMap.put("key","Key");
        nameMap.put("ListenIP","ListenAddress");
        nameMap.put("LogFileMaxKB","LogfileSize");
        nameMap.put("LogFileTxt","LogfileName");
        nameMap.put("MessagePort","MessagePort");
        nameMap.put("Port","ListenPort");
        nameMap.put("RedundancyBatchFile","RedundancyBatchFile");
        nameMap.put("RedundancyBatchSuppress","RedundancyBatchSuppress");
        nameMap.put("RedundancyEnabled","RedundancyEnabled");
        nameMap.put("RedundancyLevel","RedundancyLevel");
        nameMap.put("SSL","SSL");
        nameMap.put("UpsManCheckAlive","AliveEnabled");
        nameMap.put("UpsManCheckConnectRetries","AliveRetries");
        nameMap.put("UpsManCheckIntervallSec","AliveInterval");
        nameMap.put("UpsManCheckRetries","UpsManCheckRetries");
        nameMap.put("UpsManCheckUsesTraps","UpsManCheckUsesTraps");
        return nameMap.get(winName);
    }

    /**
     * Inverse of getLinName, for example ListenPort to Port. The two tables must be kept in step
     * or a round trip through read and write renames a value.
     */
    private String getWinName(String linName) {
        TreeMap<String, String> nameMap = new TreeMap<String, String>();
        nameMap.put("AliveEnabled","UpsManCheckAlive");
        nameMap.put("AliveInterval","UpsManCheckIntervallSec");
        nameMap.put("AliveRetries","UpsManCheckConnectRetries");
        nameMap.put("AlivePort","AlivePort");
        nameMap.put("AliveProg","AlivePrg");
        nameMap.put("ShutdownProg","ExecutePrg");
        nameMap.put("ExtraTimeMinutes","ExtraTimeMinutes");
        nameMap.put("InstallationMode","InstallationMode");
        nameMap.put("Key","key");
        nameMap.put("ListenAddress","ListenIP");
        nameMap.put("ListenPort","Port");
        nameMap.put("LogfileSize","LogFileMaxKB");
        nameMap.put("LogfileName","LogFileTxt");
        nameMap.put("MessagePort","MessagePort");
        nameMap.put("RedundancyBatchFile","RedundancyBatchFile");
        nameMap.put("RedundancyBatchSuppress","RedundancyBatchSuppress");
        nameMap.put("RedundancyEnabled","RedundancyEnabled");
        nameMap.put("RedundancyLevel","RedundancyLevel");
        nameMap.put("SSL","SSL");
        nameMap.put("UpsManCheckRetries","UpsManCheckRetries");
        nameMap.put("UpsManCheckUsesTraps","UpsManCheckUsesTraps");
        return nameMap.get(linName);
    }

    /**
     * Reads every value under the parameters key and returns it under INI-style names. Some values
     * are converted, address lists are gathered into space-separated strings, and vCenterPassword
     * is dropped. Missing settings get defaults, and the mail settings are merged in. A registry
     * read that returns nothing yields an empty object. An exception partway through returns
     * whatever was collected so far.
     */
    private JSONObject getWinRCCMDConfAsJSON() {
        JSONObject rccmdJObj = new JSONObject();
        TreeMap<String, Object> toCfgMap = GxJnaRegistryHandler.readRegistryValues("HKEY_LOCAL_MACHINE", rccmdParamsLocation);

        if ((null == toCfgMap) ||
            (toCfgMap.isEmpty())) {
            final String errMsg = "ERROR GxIniConfReadWriter.getWinRCCMDConfAsJSON: Gotten empty elementsList for WindowsSettings :(";
            System.out.println(errMsg);
            System.err.println("ERROR GxIniConfReadWriter.getWinRCCMDConfAsJSON: cannot open:["+rccmdParamsLocation+"] in HKEY_LOCAL_MACHINE !");
            return rccmdJObj;
        }

        String key = null;
        Object value = null;

        try {
            // toCfgMap is a TreeMap, so names arrive in sorted order. That decides the order of
            // addresses within each space-separated list.
            for(Iterator<String> it = toCfgMap.keySet().iterator(); it.hasNext();)  {
                key = it.next();
                String linName = getLinName(key);
                // Each branch ends with continue so that only one branch handles a name. Most
                // branches store the value as a string under the translated name.
                if(key.equals("key")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("AlivePort")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("AlivePrg")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("ExecutePrg")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("ListenIP")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("LogFileMaxKB")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("LogFileTxt")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("Port")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("UpsManCheckAlive")) { rccmdJObj.put(linName,toCfgMap.get(key).toString().equals("0")?"false":"true"); continue;}
                else if(key.equals("UpsManCheckConnectRetries")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("UpsManCheckIntervallSec")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("UpsManCheckRetries")) { rccmdJObj.put(linName,toCfgMap.get(key).toString()); continue;}
                else if(key.equals("SSL")) {
                    // The value holds fields separated by semicolons. For "1;;1" the split gives
                    // ["1","","1"], so SSL becomes "true" and SSLRejectExpiredCert becomes "true".
                    // For "1;;" split drops the trailing empty fields, leaving one element, so
                    // only SSL is set.
                    String[] splitStr = toCfgMap.get(key).toString().split(";");
                    if (1 <= splitStr.length) {rccmdJObj.put(linName,"0".equals(splitStr[0])?"false":"true");}
                    if (3 <= splitStr.length) {rccmdJObj.put("SSLRejectExpiredCert","0".equals(splitStr[2])?"false":"true");}
                    continue;
                }
                else if(key.regionMatches(0, "Addr_Checked", 0, "Addr_Checked".length())) {
                    // This test must come before the plain "Addr" prefix test, because every
                    // Addr_Checked name also starts with "Addr". A value that is not an Integer
                    // counts as unchecked.
                    Object gObj = toCfgMap.get(key);
                    int checked = 0;
                    if (gObj instanceof Integer) {
                        checked = ((Integer)gObj).intValue();
                    }
                    if (1 == checked) {
                        // For Addr_Checked3 with value 1, the suffix "3" selects Addr3, whose
                        // value is appended to RedundancyAddresses. If Addr3 is absent, the text
                        // "null" is appended. A suffix that is not a number throws, which ends the
                        // loop through the outer catch.
                        String addrNrStr = key.substring("Addr_Checked".length());
                        gObj = toCfgMap.get("Addr"+Integer.parseInt(addrNrStr));
                        value = (null!=gObj)?gObj.toString():"null";
                        addToSpaceSepList(rccmdJObj,"RedundancyAddresses",value.toString());
                    }
                    continue;
                }
                else if(key.regionMatches(0, "Addr", 0, "Addr".length())) {addToSpaceSepList(rccmdJObj,"AllowedAddresses",toCfgMap.get(key).toString()); continue;}
                else if(key.regionMatches(0, "Upsman", 0, "Upsman".length())) {addToSpaceSepList(rccmdJObj,"AliveAddresses",toCfgMap.get(key).toString()); continue;}
                else if(key.equals("RedundancyEnabled")) { rccmdJObj.put(key,toCfgMap.get(key).toString().equals("1")?"true":"false"); continue;}
                else if(key.equals("UpsManCheckUsesTraps")) { rccmdJObj.put(key,toCfgMap.get(key).toString().equals("1")?"true":"false"); continue;}
                else if(key.equals("vCenterPassword")) {continue;}
                else { rccmdJObj.put(key,toCfgMap.get(key).toString());}
            }

            // optString(key, null) gives null only when the key is absent, so each line below
            // fills a setting only if the registry did not supply it.
            if (null == rccmdJObj.optString("RedundancyAddresses", null)) {rccmdJObj.put("RedundancyAddresses","");} //if no active Redundancy add empty-string to not get null
            if (null == rccmdJObj.optString("", null)) {rccmdJObj.put("",rccmdPath+"\\shutdown.bat");}
            if (null == rccmdJObj.optString("MailProg", null)) {rccmdJObj.put("MailProg",rccmdPath+"");}
            if (null == rccmdJObj.optString("MsgProg", null)) {rccmdJObj.put("MsgProg",rccmdPath+"\\message.bat");}
            if (null == rccmdJObj.optString("ExecProg", null)) {rccmdJObj.put("ExecProg",rccmdPath+"\\execute.bat");}
            if (null == rccmdJObj.optString("TrayAvailable", null)) {rccmdJObj.put("TrayAvailable",Helper.isTrayAvailable());}

            //Read email config and add to jobj
            JSONObject blatConfJobj = getWinBlatConfAsJSON();
            // getNames returns null for an empty object, hence the zero length fallback. Mail
            // fields overwrite any same-named key already in rccmdJObj.
            String[] blatFields = JSONObject.getNames(blatConfJobj);
            int blatFieldsLength = (null != blatFields)?blatFields.length:0;
            for(int ictr=0; ictr<blatFieldsLength; ictr++) {
                rccmdJObj.put(blatFields[ictr], blatConfJobj.get(blatFields[ictr]));
            }
        } catch (Exception e) {
            // key holds the name being processed when the failure happened.
            final String errMsg = "Reading Registry Keys for JSONObject failed at"+key+"!\n";
            System.err.println(errMsg+"");
            Helper.printDebug(errMsg+"", 9);
            e.printStackTrace();
        }
        // return obj
        return rccmdJObj;
    }

    /**
     * Copies every key of the default options first and then every key of the main file, so for a
     * duplicate key the main file's value wins. The result holds only the option names that
     * Options exposes through keySet.
     */
    private JSONObject getLinRCCMDConfAsJSON() {
        JSONObject rccmdJObj = new JSONObject();

        String key = null;
        int defaultInUse = 0;
        try {

            if (null != defRccmdCfgOpt) {
                for(Iterator<String> it = defRccmdCfgOpt.keySet().iterator(); it.hasNext();){
                    key = it.next();
                    rccmdJObj.put(key, defRccmdCfgOpt.get(key));
                }
            }

            // Marks that the default pass is finished, so the catch block looks up the failing key
            // in the file that was being read.
            defaultInUse = 1;

            for(Iterator<String> it = myOpt.keySet().iterator(); it.hasNext();){
                key = it.next();
                rccmdJObj.put(key, myOpt.get(key));
            }

        } catch (Exception e) {
            String valToStr = (0 != defaultInUse)?myOpt.get(key):defRccmdCfgOpt.get(key);
            final String errMsg = ""+key+":"+valToStr+"] to jsonObject";
            System.out.println(errMsg);
            Helper.printlnDebug(errMsg, 9);
            e.printStackTrace();
        }
        // return obj
        return rccmdJObj;
    }

    /**
     * Mac shares the Linux reader.
     */
    private JSONObject getMacRCCMDConfAsJSON() {
        return getLinRCCMDConfAsJSON();
    }

    /**
     * Reads both mail locations and uses the current one unless it is null or empty. Each name in
     * textEmailInputs has its value Base64-encoded from UTF-8 bytes, and AuthPassword is passed
     * through encryptBlatPassword first. Other values are stored as plain strings.
     */
    private JSONObject getWinBlatConfAsJSON() {
        JSONObject blatJobj = new JSONObject();
        String rootKey = "HKEY_LOCAL_MACHINE";
        String blatLocation = oldBlatLocation;
        TreeMap<String, Object> toCfgMap = GxJnaRegistryHandler.readRegistryValues(rootKey, blatLocation);
        // curBlatLocation is the string set by initWin; when that read gives nothing, the old
        // location's values are used instead.
        TreeMap<String, Object> toCfgNewMap = GxJnaRegistryHandler.readRegistryValues(rootKey, curBlatLocation);

        if ((null == toCfgNewMap) ||
                (toCfgNewMap.isEmpty())) {
            toCfgNewMap = toCfgMap;
        }

        if ((null == toCfgNewMap) ||
            (toCfgNewMap.isEmpty())) {
            final String errMsg = "GxIniConfReadWriter.getWinBlatConfAsJSON: Gotten empty elementsList for WindowsSettings :(";
            System.out.println(errMsg);
            // The message names the parameters location even though the mail locations were the
            // ones read.
            System.err.println("GxIniConfReadWriter.getWinBlatConfAsJSON: cannot open:["+rccmdParamsLocation+"] in HKEY_LOCAL_MACHINE !");
            return blatJobj;
        }

        String key = null;
        Object value = null;

        try {
            for(Iterator<String> it = toCfgNewMap.keySet().iterator(); it.hasNext();)  {
                key = it.next();
                value = toCfgNewMap.get(key).toString();

                for (int gencount = 0; gencount < textEmailInputs.length; gencount++) {
                    if(textEmailInputs[gencount].equals(key)) {
                        if(key.equals("AuthPassword")) {
                            value = encryptBlatPassword((String)value);
                        }

                        //escape textInputs that may contain nasty characters
                        String valToStr = value.toString();
                        // Base64 keeps quotes and control characters in these fields from
                        // disturbing the JSON. putWinJSONBlatConf reverses this step.
                        valToStr = DatatypeConverter.printBase64Binary(valToStr.getBytes("UTF-8"));
                        value = valToStr;
                    }
                }

                blatJobj.put(key, value);
            }
        } catch (Exception e) {
            final String errMsg = "Reading Registry Keys for JSONObject failed at["+key+"]!\n";
            final String jsonObjString = "Current jobj["+blatJobj+"]\n";
            System.err.println(errMsg+jsonObjString);
            Helper.printDebug(errMsg+jsonObjString, 9);
            e.printStackTrace();
        }
        // return obj
        return blatJobj;
    }

    /**
     * Mail fields treated as free text: Base64-encoded on read, decoded and written as REG_SZ on
     * write.
     */
    private static final String textEmailInputs[] = {
        "SMTP server",
        "Sender",
        "AuthLogin",
        "AuthPassword",
        ""
    };

    /**
     * XORs each character with the key character at position i modulo the key length, then casts
     * through byte, so only the low 8 bits survive and are sign-extended. Applying XOR twice with
     * the same key restores the input, so the same method serves both read and write.
     */
    private static String encryptBlatPassword(String rawPass) {
        char[] key = {};
        char[] rawChars = rawPass.toCharArray();
        StringBuilder result = new StringBuilder();
        for (int i=0; i<rawChars.length; i++) {
            result.append((char)(byte)(rawChars[i] ^ key[i%key.length]));
        }
        return result.toString();       // return pass encrypt(decrypt) 
    }

    /**
     * The final else is reached only on Windows, since initialized can be true only after one of
     * the three platform inits.
     */
    public boolean putJSONRCCMDConf(JSONObject jobj) throws java.io.IOException,org.json.JSONException {
        if (!isInitialized()) {return false;}

        if (isLinux) {
            return putLinJSONRCCMDConf(jobj);
        } else if (isMac){
            return putMacJSONRCCMDConf(jobj);
        } else {
            return putWinJSONRCCMDConf(jobj);
        }
    }

    private boolean putMacJSONRCCMDConf(JSONObject jobj) throws java.io.IOException,org.json.JSONException{
        return putLinJSONRCCMDConf(jobj);
    }

    /**
     * Writes each JSON entry to the parameters key under its registry name and type, reversing the
     * conversions made by getWinRCCMDConfAsJSON. The results of the individual writes are not
     * checked, so it returns true once the loop ends.
     */
    private boolean putWinJSONRCCMDConf(JSONObject jobj) throws java.io.IOException,org.json.JSONException {
        String rootKey = rccmdParamsRoot;

        for (Iterator<String> it = jobj.keys(); it.hasNext();) {
            String item = it.next();

            // Entries with an empty name or a missing value are skipped rather than written.
            if(null == item) {continue;}
            if (0 == item.length()) {continue;}

            Object object = jobj.opt(item);
            if(null == object) {continue;}

            String value = "";
            // JSON arrays are flattened to a comma-joined string; every other value is stored
            // through its string form.
            if ("org.json.JSONArray".equals(object.getClass().getName())) {
                value = ((org.json.JSONArray)object).join(",");
            } else if (object instanceof String) {
                value = (String)object;
            } else {
                value = object.toString();
            }

            // Strips the outer quote layer a client may have added; see unescapeJSONQuotes.
            value = unescapeJSONQuotes(value);
            String name = getWinName(item);

            GxWinRegElement regElem = null;

            // Numeric settings go out as REG_DWORD and text as REG_SZ, and the value string is
            // handed over as is. An unmapped name gives a null name here, but unmapped names fall
            // through to the final else, which uses the JSON name instead.
            if(item.equals("Key")) {   regElem = new GxWinRegElement( name, value, RegType.REG_SZ); }
            else if(item.equals("AlivePort")) {   regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("AliveProg")) {   regElem = new GxWinRegElement( name, value, RegType.REG_SZ); }
            else if(item.equals("ShutdownProg")) {   regElem = new GxWinRegElement( name, value, RegType.REG_SZ); }
            else if(item.equals("ExtraTimeMinutes")) {   regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("InstallationMode")) {   regElem = new GxWinRegElement(name, value, RegType.REG_DWORD); }
            else if(item.equals("ListenAddress")) {   regElem = new GxWinRegElement( name, value, RegType.REG_SZ); }
            else if(item.equals("LogfileSize")) {  regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("LogfileName")) {   regElem = new GxWinRegElement( name, value, RegType.REG_SZ); }
            else if(item.equals("ListenPort")) {   regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("AliveEnabled")) {   regElem = new GxWinRegElement( name, (value.equals("true")?"1":"0"), RegType.REG_DWORD); }
            else if(item.equals("AliveRetries")) {   regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("AliveInterval")) {   regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("SSLRejectExpiredCert")) {   regElem = null; } //ignore SSLRejectExpiredCert write out
            else if(item.equals("SSL")) {
                // Builds "<ssl>;;<reject>" to match the layout the reader splits. For SSL "true"
                // with SSLRejectExpiredCert "false" it writes "1;;0", and a missing
                // SSLRejectExpiredCert writes the final field as "0".
                String sslRejectExpiredCertStr = null;
                String sslStr = ((value.equalsIgnoreCase("true"))?"1":"0");
                sslStr += ";;";
                if (jobj.has("SSLRejectExpiredCert")) {
                    sslRejectExpiredCertStr = jobj.getString("SSLRejectExpiredCert");
                    sslStr += ((sslRejectExpiredCertStr.equals("true"))?"1":"0");
                } else {
                    sslStr += "0";
                }
                regElem = new GxWinRegElement( name, sslStr, RegType.REG_SZ);
            }
            else if(item.equals("RedundancyAddresses")) {
                // Addr_Checked indexes refer to positions in AllowedAddresses, so the list is read
                // from the incoming JSON and not from the registry. That makes the result
                // independent of the order in which keys are iterated.
                String[] inArr = value.split(" ");
                int inArrLen = inArr.length;
                int maxAddrIdx = 30; //should be set as constant
                GxWinRegElement allowAddrsRegElem = new GxWinRegElement( "Addr_Checked", null, RegType.REG_DWORD);

                String allowAddresses = jobj.optString("AllowedAddresses");
                if (null == allowAddresses) {continue;}

                //first reset all addr_checked entries
                for(int kctr = 1; kctr <= maxAddrIdx; kctr++) {
                    allowAddrsRegElem.key = "Addr_Checked"+kctr;
                    allowAddrsRegElem.value = "";
                    if( ! GxJnaRegistryHandler.writeRegistryValue(rootKey, rccmdParamsLocation, allowAddrsRegElem) ) {
                        //writeRegistryValue failed
                    }
                }

                for(int ctr=0; ctr < inArrLen; ctr++) {
                    // A 1-based position of the address in AllowedAddresses, where 0 means the
                    // address is not listed and nothing is written.
                    int index = findIdxInSpaceList(inArr[ctr], allowAddresses);

                    if(0 < index) {
                        allowAddrsRegElem.key = "Addr_Checked"+index;
                        allowAddrsRegElem.value = "";
                        if( ! GxJnaRegistryHandler.writeRegistryValue(rootKey, rccmdParamsLocation, allowAddrsRegElem) ) {
                            //writeRegistryValue failed
                        }
                    }
                }
                //above RedundancyAddresses elements where added to Config file
                //no need for further processing
                regElem = null;
                // ################################
            }
            else if(item.equals("AllowedAddresses")) {
                // Writes the list into numbered slots and then blanks the slots after it. For "a
                // b", Addr1=a and Addr2=b, then Addr3 to Addr30 are set to "". An empty value
                // splits to one empty element, so Addr1 is written as "".
                String[] inArr = value.split(" ");
                int inArrLen = inArr.length;
                int maxAddrIdx = 30; //should be set as constant
                GxWinRegElement allowAddrsRegElem = new GxWinRegElement( "Addr", null, RegType.REG_SZ);

                int keyNrV = 1;

                for(int ctr=0; ctr < inArrLen; ctr++) {
                    keyNrV = ctr+1;
                    allowAddrsRegElem.key = "Addr"+keyNrV;
                    allowAddrsRegElem.value = inArr[ctr];
                    if( ! GxJnaRegistryHandler.writeRegistryValue(rootKey, rccmdParamsLocation, allowAddrsRegElem) ) {
                        //writeRegistryValue failed
                    }
                }

                for(int kctr = keyNrV+1; kctr <= maxAddrIdx; kctr++) {
                    allowAddrsRegElem.key = "Addr"+kctr;
                    allowAddrsRegElem.value = "";
                    if( ! GxJnaRegistryHandler.writeRegistryValue(rootKey, rccmdParamsLocation, allowAddrsRegElem) ) {
                        //writeRegistryValue failed
                    }
                }

                //above AllowedAddresses elements where added to Config file
                //no need for further processing
                regElem = null;
                // ################################
            }
            else if(item.equals("AliveAddresses")) {
                // Same slot scheme as AllowedAddresses, using Upsman1 to Upsman30. regElem is left
                // set to the last slot written, so the common write at the end of the loop writes
                // that slot once more.
                String[] inArr = value.split(" ");
                int inArrLen = inArr.length;
                int maxAddrIdx = 30; //should be set as constant
                regElem = new GxWinRegElement( "Upsman", null, RegType.REG_SZ);

                int keyNrV = 1;

                for(int ctr=0; ctr < inArrLen; ctr++) {
                    keyNrV = ctr+1;
                    regElem.key = "Upsman"+keyNrV;
                    regElem.value = inArr[ctr];
                    if( ! GxJnaRegistryHandler.writeRegistryValue(rootKey, rccmdParamsLocation, regElem) ) {
                        //writeRegistryValue failed
                    }
                }

                for(int kctr = keyNrV+1; kctr <= maxAddrIdx; kctr++) {
                    regElem.key = "Upsman"+kctr;
                    regElem.value = "";
                    if( ! GxJnaRegistryHandler.writeRegistryValue(rootKey, rccmdParamsLocation, regElem) ) {
                        //writeRegistryValue failed
                    }
                }
            }
            else if(item.equals("MessagePort")) {  regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("RedundancyBatchSuppress")) {  regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("RedundancyEnabled")) {
                // Booleans travel as "true"/"false" in JSON and as 1/0 DWORDs in the registry;
                // anything other than "true" becomes 0.
                value = value.equals("true")?"1":"0";
                regElem = new GxWinRegElement( name, value, RegType.REG_DWORD);
            }
            else if(item.equals("RedundancyLevel")) {  regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("UpsManCheckRetries")) {  regElem = new GxWinRegElement( name, value, RegType.REG_DWORD); }
            else if(item.equals("UpsManCheckUsesTraps")) {
                value = value.equals("true")?"1":"0";
                regElem = new GxWinRegElement( "UpsManCheckUsesTraps", value, RegType.REG_DWORD);
            }
            else { regElem = new GxWinRegElement( item, value, RegType.REG_SZ);}

            if (null != regElem) {
                GxJnaRegistryHandler.writeRegistryValue(rootKey, rccmdParamsLocation, regElem);
            }
        }

        // done
        return true;
    }

    /**
     * Returns the 1-based position of element in a space-separated list, or 0 when it is absent.
     * For "b" in "a b c" it returns 2. The match is exact and case-sensitive.
     */
    private int findIdxInSpaceList(String element, String spaceList) {
        int retval = 0;

        String[] splitList = spaceList.split(" ");
        for(int ictr=0; ictr<splitList.length; ictr++) {
            if(element.equals(splitList[ictr])){ return ictr+1; }
        }

        return retval;
    }

    /**
     * Puts each entry into the options under its JSON name, with no name translation, and then
     * stores the file once at the end. An IOException from store propagates to the caller.
     */
    private boolean putLinJSONRCCMDConf(JSONObject jobj) throws java.io.IOException,org.json.JSONException {
        if (!initialized) {return false;}

        for(Iterator<String> it = jobj.keys(); it.hasNext();) {
            String item = it.next();

            if(null == item) {continue;}
            if (0 == item.length()) {continue;}

            Object object = jobj.opt(item);
            if(null == object) {continue;}

            String value = "";
            if ("org.json.JSONArray".equals(object.getClass().getName())) {
                value = ((org.json.JSONArray)object).join(",");
            } else if (object instanceof String) {
                value = (String)object;
            } else {
                value = object.toString();
            }

            // Same quote stripping as unescapeJSONQuotes.
            if(value.startsWith("\"\\\"")) {value = value.substring(2);if(value.endsWith("\\\"\"")) {value = value.substring(0, value.length()-3)+"\"";}}
            else if(value.startsWith("\"")) {value = value.substring(1);if(value.endsWith("\"")) {value = value.substring(0, value.length()-1);}}

            myOpt.put(item,value);
        }

        // write updated values to ini
        myOpt.store();
        // done
        return true;
    }

    /**
     * Mail settings can only be written on Windows; on Linux and Mac this returns false.
     */
    public boolean putJSONBlatConf(JSONObject jobj) throws java.io.IOException,org.json.JSONException {
        if (!isInitialized()) {return false;}

        if (isLinux) {return false;}
        if (isMac) {return false;}
        return putWinJSONBlatConf(jobj);
    }

    /**
     * Each value is expected to be Base64 of UTF-8 text, as produced by getWinBlatConfAsJSON.
     * Returns true if at least one registry write succeeded.
     */
    private boolean putWinJSONBlatConf(JSONObject jobj) {
        String rootKey = rccmdParamsRoot;
        String blatLocation = "SOFTWARE\\GENEREX\\QBLAT";
        int recordsWritten = 0;

        for (Iterator<String> it = jobj.keys(); it.hasNext();) {
            String item = it.next();

            if(null == item) {continue;}
            if (0 == item.length()) {continue;}

            Object object = jobj.opt(item);
            if(null == object) {continue;}

            String value = object.toString();
            value = unescapeJSONQuotes(value);

            // The element starts out as a REG_DWORD holding the still-encoded value. Only names in
            // textEmailInputs are switched below to REG_SZ with the decoded text, so other names
            // are written with their original string.
            GxWinRegElement regElem = new GxWinRegElement( item, value, RegType.REG_DWORD);
            try{
                value = new String(DatatypeConverter.parseBase64Binary(value), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Helper.printlnDebug("putWinJSONBlatConf(): Error parsing value-String:"+value+" For key["+item+"]. aborting!");
                return false;
            }

            for (int gencount = 0; gencount < textEmailInputs.length; gencount++) {
                if(item.equals(textEmailInputs[gencount])) {
                    regElem.type = RegType.REG_SZ;
                    regElem.value = value;
                    if(item.equals("AuthPassword")) {
                        // Repeats the XOR applied on read, so the stored password is the value the
                        // registry held before being read.
                        regElem.value = encryptBlatPassword(regElem.value);
                    }
                }
            }

            if( GxJnaRegistryHandler.writeRegistryValue(rootKey, blatLocation, regElem) ) {
                recordsWritten++;
            }
        }

        Helper.printlnDebug("DEBUG: putWinJSONBlatConf done: recordsWritten["+recordsWritten+"]\n", 9);

        // done
        return 0 != recordsWritten;
    }

    /**
     * Removes one layer of JSON-style quoting. For "abc" with its quotes, the result is abc. For
     * input beginning with a quote, backslash and quote, and ending with backslash, quote, quote,
     * it keeps one plain quote at each end. Any other input is returned unchanged.
     */
    private String unescapeJSONQuotes(String value) {
        if(value.startsWith("\"\\\"")) {
            value = value.substring(2);
            if(value.endsWith("\\\"\"")) {
                value = value.substring(0, value.length()-3)+"\"";
            }
        } else if(value.startsWith("\"")) {
            value = value.substring(1);
            if(value.endsWith("\"")) {
                value = value.substring(0, value.length()-1);
            }
        }

        return value;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Counts the option names in the main file; returns -1 on Windows, where myOpt is null.
     */
    public int getSectionCount() {
        if (!initialized || null == myOpt) {return -1;}
        return myOpt.keySet().size();
    }

    /**
     * On Windows, key is an INI-style name and each call rereads and converts the whole registry
     * set.
     */
    public String get(String key) {
        if (!initialized) {return null;}

        if (isLinux) {
            return getLin(key);
        } else if (isMac){
            return getMac(key);
        } else {
            return getWin(key);
        }
    }

    /**
     * Works only on the INI file and returns false on Windows. A key that is not present counts as
     * success, and nothing is written in that case.
     */
    public boolean remove(String key) {
        if (!initialized) {return false;}

        if (null == key || null == myOpt) {return false;}
        if (!myOpt.containsKey(key)) {return true;}

        myOpt.remove(key);

        try {
            myOpt.store();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getLin(String key) {
        if (null == myOpt) {return null;}
        if (null == key) {return null;}

        String retStr = myOpt.get(key);
        if (null == retStr) {return null;}

        return retStr;
    }

    private String getMac(String key) {
        return getLin(key);
    }

    /**
     * Returns null when the key is absent from the converted registry set.
     */
    private String getWin(String key) {
        return getWinRCCMDConfAsJSON().optString(key, null);
    }

    public boolean put(String key, String value) {
        if (!initialized) {return false;}

        if (isLinux) {
            return putLin(key, value);
        } else if (isMac){
            return putLin(key, value);
        } else {
            return putWin(key, value);
        }
    }

    /**
     * Stores the file after every single put, so a batch of puts rewrites the file once per call.
     */
    private boolean putLin(String key, String value) {
        if (null == myOpt) {return false;}

        myOpt.put(key, value);

        try {
            myOpt.store();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Chooses the registry type from the value. "3052" parses as an Integer and goes out as
     * REG_DWORD; "abc", " 5" or null fail Integer.valueOf and go out as REG_SZ. The key is used as
     * given, without getWinName translation.
     */
    private boolean putWin(String key, String value) {
        GxWinRegElement regElem = null;
        RegType writeType = RegType.REG_DWORD;
        Integer strippedValueAllowBlanks = null;

        try {
            strippedValueAllowBlanks = Integer.valueOf(value);
        } catch (NumberFormatException nfe) {}

        if(null == strippedValueAllowBlanks) {
            writeType = RegType.REG_SZ;
        }

        regElem = new GxWinRegElement( key, value, writeType);
        return GxJnaRegistryHandler.writeRegistryValue(rccmdParamsRoot, rccmdParamsLocation, regElem);
    }

    /**
     * Appends addition to a space-separated string value, or creates the key holding addition
     * alone. Returns false if the existing value is not a string. Trimming removes the leading
     * space that would otherwise appear when the previous value is empty.
     */
    private boolean addToSpaceSepList(JSONObject jobj, String key, String addition) {
        String prevValue = null;
        String newValue = null;
        try {
            if(! jobj.has(key)) { jobj.put(key, addition); }
            else {
                prevValue = jobj.getString(key);
                newValue = prevValue + " " + addition;
                jobj.put(key, newValue.trim());
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
