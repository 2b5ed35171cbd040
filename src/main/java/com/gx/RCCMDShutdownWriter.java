/*
 * Loads a catalog of known shutdown commands from a resource bundle chosen by host OS, then reads
 * the shutdown command file line by line and matches each line against that catalog to fill in its
 * number, name, description, prefix, display flag and id. The constructor runs these steps in a
 * fixed order, because matching reads the catalog. The selected list can be exported to JSON
 * together with the catalog structure. It can also be replaced from a JSON array of lines and
 * written back to the same file, one command per line. Lines that match no catalog entry get the
 * number CMD0 and a description taken from the last path segment of the line.
 */
package com.gx;

import com.gx.utils.Helper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RCCMDShutdownWriter {

  /**
   * One command, either a catalog entry built from the resources or a line parsed from the file;
   * cmd_value is the first token and param_vec holds the remaining tokens.
   */
  private static class ShutDownCommand {

    private String cmd_nr = "";
    private String cmd_prefix = "";
    private String cmd_name = "";
    private String cmd_description = "";
    private String cmd_value = "";
    private String cmd_id = "";
    private Vector<String> param_vec;
    private boolean display =true;
    protected Vector<CommandTypeParam> reqParams_vec;
    private int reqParamCnt = 0;

    /**
     * Used for file lines: only cmd_value and param_vec are set here, and the number, name,
     * description and prefix stay empty until completeShutDownCommands fills them.
     */
    private ShutDownCommand(final String line) {
      this.param_vec = new Vector<String>();
      this.reqParams_vec = new Vector<CommandTypeParam>();
      this.init(line);
    }

    private void init(String cmd_line) {
      // StringTokenizer collapses runs of spaces and knows nothing of quotes, so "shutdown -h now"
      // gives cmd_value "shutdown" and params ["-h", "now"], and a quoted argument containing
      // spaces becomes several params.
      final StringTokenizer st = new StringTokenizer(cmd_line, " ");
      try {
        while (st.hasMoreTokens()) {
          // Tokens are never empty, so after the first token is stored every later token goes to
          // param_vec; a blank line leaves cmd_value empty and no params.
          if (this.cmd_value.length() == 0)
            this.cmd_value = st.nextToken();
          else
            this.param_vec.add(st.nextToken());
        }
      } catch (Exception e) {
        e.printStackTrace();
        Helper.printlnDebug(
          "RCCMDShutdownWriter: init failed for line[" + cmd_line + "]!",
          9);
      }
    }

    /**
     * Used for catalog entries; the params vector is stored by reference, reqParams_vec stays null
     * unless the caller sets it, and display keeps its default of true.
     */
    private ShutDownCommand(final String nr, final String prefix,
        final String name,
        final String value, final String description,
        final Vector<String> params) {
      this.cmd_nr = nr;
      this.cmd_prefix = prefix;
      this.cmd_name = name;
      this.cmd_value = value;
      this.cmd_description = description;
      this.param_vec = params;
    }

    @Override
    public boolean equals(Object obj) {
      // A CMD0 command is unequal to everything, itself included, so two custom lines never count
      // as the same command; other commands are equal when their numbers match.
      if ("CMD0".equals(cmd_nr))
        return false;
      if (obj instanceof ShutDownCommand) {
        if (((ShutDownCommand) obj).cmd_nr.compareTo(this.cmd_nr) == 0)
          return true;
      }
      return false;
    }

    /**
     * Builds the list label from the prefix; for example, prefix SHUTDOWN_SYSTEM_WAIT with params
     * ["30"] gives "Wait 30 seconds", and with an empty first param gives "Wait seconds...".
     */
    private String getName() {
      if (this.cmd_prefix.compareTo("SHUTDOWN_SYSTEM_WAIT") == 0) {
        if ((this.param_vec.size() > 0) && (this.param_vec.get(0).length() != 0))
          return "Wait " + this.param_vec.get(0) + " seconds";
        return "Wait seconds...";
      }
      else if (this.cmd_prefix.compareTo("RCCMD_SHUTDOWN_RELAY") == 0) {
        // The relay target is the third param; fewer than three params, a target of "Unknown", or
        // a name containing the letters "to" anywhere returns the name unchanged; a non-empty
        // fourth param adds " (ssl)", e.g. "Send" with target hostA and fourth param "1" gives
        // "Send to hostA (ssl)".
        if ((this.param_vec.size() < 3) || (this.param_vec.get(2).compareTo("Unknown") == 0) ||
            (this.cmd_name.indexOf("to") != -1))
          return this.cmd_name;
        String endStr = this.cmd_name + " to " + this.param_vec.get(2);
        if ((this.param_vec.size() > 3) && (this.param_vec.get(3).length() > 0))
          endStr += " (ssl)";
        return endStr;
      }
      else if (this.cmd_nr.compareTo("CMD0") == 0)
        return this.cmd_description;
      return this.cmd_name;
    }

    public String toString() {
      return this.getName();
    }

    public void setDisplay(boolean value) {
      this.display = value;
    }

    public boolean isDisplay() {
      return this.display;
    }

    /**
     * The params vector is copied into a new one, but reqParams_vec is shared with the original.
     */
    protected Object clone() {
      ShutDownCommand cmd = new ShutDownCommand(this.cmd_nr, this.cmd_prefix,
        this.cmd_name, this.cmd_value, this.cmd_description,
        new Vector<String>(this.param_vec));
      cmd.setId(this.cmd_id);
      cmd.reqParamCnt = this.reqParamCnt;
      cmd.reqParams_vec = this.reqParams_vec;
      return cmd;
    }

    public void setId(String value) {
      this.cmd_id = value;
    }

    public String getId() {
      return this.cmd_id;
    }

    /**
     * Rebuilds the line as cmd_value plus each param joined by single spaces; writeCmdFile writes
     * this, so the file's original spacing is not kept, and a blank line comes back as an empty
     * string.
     */
    protected String getCommand() {
      String retStr = this.cmd_value;
      for (int idx = 0; idx < this.param_vec.size(); idx++)
        retStr += " " + this.param_vec.get(idx);
      return retStr;
    }

  }

  /**
   * One required parameter from the resources; idx is the 1-based position given by the _NR key.
   */
  private class CommandTypeParam {
    private String name = null;
    private String type = null;
    private int idx;

    public CommandTypeParam(final String name, final String type, int idx) {
      this.name = name;
      this.type = type;
      this.idx = idx;
    }
  }

  /**
   * Path read by initSelectedShutdownCmd at construction and overwritten by writeCmdFile.
   */
  private String shutdownFile_name;
  /*
   * List of all available commands
   */

  private Vector<ShutDownCommand> all_ShutDownCommand_vec = new Vector<ShutDownCommand>();
  /*
   * List of selected commands
   */
  private Vector<ShutDownCommand> selected_listModel = new Vector<ShutDownCommand>();

  /**
   * Picks the Linux or Windows command bundle; set only by setHostOS before the catalog loads.
   */
  private boolean isLinux = false;

  /**
   * setHostOS must run before initAllShutdownCmd to pick the bundle, and the catalog must be
   * loaded before initSelectedShutdownCmd matches file lines against it.
   */
  public RCCMDShutdownWriter(String shutdownFilename) {
    this.shutdownFile_name = shutdownFilename;
    setHostOS();
    initAllShutdownCmd();
    initSelectedShutdownCmd();
  }

  /**
   * Keys follow the pattern CMDi=<prefix> and then CMDi_<prefix>_NAME, _DESCRIPTION, _VALUE,
   * _PARAM_COUNT and the optional keys; for example, CMD3=SHUTDOWN_SYSTEM_WAIT leads to
   * CMD3_SHUTDOWN_SYSTEM_WAIT_NAME.
   */
  private void initAllShutdownCmd() {
    ShutDownCommand shutDown_cmd = null;
    String cmd = null;
    String name = null;
    String desc = null;
    String value = null;
    String param_count_str = null;
    String param_str = null;
    String display = null;
    String id = null;
    int reqParamCnt = 0;
    Vector<String> params_vec = null;
    String shutdown_cmd_file;

    if (isLinux)
      shutdown_cmd_file = RCCMDConfiguratorSettings.shutdown_cmd_filename;
    else
      shutdown_cmd_file = RCCMDConfiguratorSettings.shutdown_wincmd_filename;

    try {
      final ResourceBundle rb = ResourceBundle.getBundle(shutdown_cmd_file);

      // A missing key or a non-numeric count throws out of the loop; commands added before that
      // stay in the catalog and the rest are not loaded.
      final int shutdown_cmd_count = Integer.parseInt(rb
        .getString("SHUTDOWN_CMD_COUNT"));
      for (int i = 1; i <= shutdown_cmd_count; i++) {
        // command number key
        cmd = "CMD" + (i);
        // a command without its own display, id or required parameter keys takes none from the one before
        display = null;
        id = null;
        reqParamCnt = 0;
        // get command info
        final String cmd_key = cmd + "_" + rb.getString(cmd);
        name = rb.getString(cmd_key + "_NAME");
        desc = rb.getString(cmd_key + "_DESCRIPTION");
        value = rb.getString(cmd_key + "_VALUE");
        param_count_str = rb.getString(cmd_key + "_PARAM_COUNT");
        params_vec = new Vector<String>();
        // a parameter count of "any" means no predefined parameters
        if (!"any".equalsIgnoreCase(param_count_str)) {
          int param_count = Integer.parseInt(param_count_str);
          for (int j = 1; j <= param_count; j++) {
            params_vec.addElement(rb.getString(cmd_key + "_PARAM_" + j));
          }
        }
        // a CMD_x_DISPLAY value other than true hides the command in the list
        if (rb.containsKey(cmd_key + "_DISPLAY"))
          display = rb.getString(cmd_key + "_DISPLAY");
        if (rb.containsKey(cmd_key + "_ID"))
          id = rb.getString(cmd_key + "_ID");
        // Without a _REQUIRED_PARAM_COUNT key the command's reqParams_vec stays null, which is why
        // later code checks it for null.
        boolean hasReqParam = false;
        Vector<CommandTypeParam> reqParams_vec = new Vector<CommandTypeParam>();
        // get the required parameters and their types
        if (rb.containsKey(cmd_key + "_REQUIRED_PARAM_COUNT")) {
          param_str = rb.getString((cmd_key + "_REQUIRED_PARAM_COUNT"));
          hasReqParam = true;
          reqParamCnt = Integer.parseInt(param_str);
          for (int pc = 1; pc <= reqParamCnt; pc++) {
            String param_nr = rb.getString(cmd_key + "_REQUIRED_PARAM_" + pc
              + "_NR");
            String param_name = rb.getString(cmd_key + "_REQUIRED_PARAM_" + pc
              + "_NAME");
            String param_type = rb.getString(cmd_key + "_REQUIRED_PARAM_" + pc
              + "_TYPE");
            // The _NR value becomes idx, the 1-based position of that parameter on the command
            // line.
            reqParams_vec.add(new CommandTypeParam(param_name, param_type, Integer.parseInt(param_nr)));
          }
        }
        shutDown_cmd = new ShutDownCommand(cmd, rb.getString(cmd), name,
          value, desc, params_vec);
        shutDown_cmd.reqParamCnt = reqParamCnt;
        if (hasReqParam)
          shutDown_cmd.reqParams_vec = reqParams_vec;
        shutDown_cmd.setDisplay(true);
        // Only the exact lowercase value "true" keeps the command shown; "TRUE" hides it, and a
        // missing key leaves it shown.
        if ((null != display) && !display.equals("true"))
          shutDown_cmd.setDisplay(false);
        // id is null when there is no _ID key.
        shutDown_cmd.setId(id);
        this.all_ShutDownCommand_vec.add(shutDown_cmd);
      }
    }
    catch (MissingResourceException mre) {
      Helper.printlnDebug("ERROR: cannot find resource ["
        + shutdown_cmd_file + "]", 1);
      mre.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
      Helper.printlnDebug("RCCMDShutdownWriter: initAllShutdownCmd: caught Exception[" + e.getMessage() + "]!",
          9);
    }
  }

  /**
   * If the file cannot be opened the selected list stays empty; if reading fails partway, the
   * lines read so far remain but are never completed, so they keep empty numbers and names.
   */
  private void initSelectedShutdownCmd() {
    BufferedReader in = null;
    String line = null;
    ShutDownCommand shutDown_cmd = null;

    try {
      in = new BufferedReader(new FileReader(this.shutdownFile_name));
      while ((line = in.readLine()) != null) {
        shutDown_cmd = new ShutDownCommand(line);
        this.selected_listModel.addElement(shutDown_cmd);
      }
      this.completeShutDownCommands(this.selected_listModel);
    }
    catch (Exception e) {
      Helper.printlnDebug("RCCMDShutdownWriter: initSelectedShutdownCmd: caught Exception[" + e.getMessage() + "]!", 9);
    }
    finally {
      try {
        if (in != null) in.close();
      } catch (IOException io) {
        io.printStackTrace();
      }
    }
  }

  /**
   * Each selected command takes its identity from the first catalog entry that matches. A value
   * matches when it is equal, or when the line starts with "@" or "#" and the catalog value is
   * exactly that character. The parameter check then compares the first params ignoring case. For
   * example, line "shutdown -r" fails against catalog "shutdown" with params ["-h"], and the scan
   * goes on to the next entry.
   */
  private void completeShutDownCommands(
      final Vector<ShutDownCommand> shutDown_cmd_vec) {
    ShutDownCommand curr_cmd;
    ShutDownCommand cmd = null;
    boolean idNull = true;
    final String errCMD = "CMD0";

    for (int ii = 0; ii < shutDown_cmd_vec.size(); ++ii) {
      idNull = true;
      curr_cmd = shutDown_cmd_vec.elementAt(ii);
      //loop - look for the command
      for (int jj = 0; jj < this.all_ShutDownCommand_vec.size(); ++jj) {
        cmd = this.all_ShutDownCommand_vec.elementAt(jj);

        if ((cmd.cmd_value.compareTo(curr_cmd.cmd_value) == 0) ||
            (curr_cmd.cmd_value.startsWith("@") &&
                (cmd.cmd_value.compareTo("@") == 0)) ||
            (curr_cmd.cmd_value.startsWith("#") &&
                (cmd.cmd_value.compareTo("#") == 0))) {
          boolean paramsNr = false;
          if ((null != cmd.reqParams_vec) && (0 < cmd.reqParams_vec.size()) && 0 < cmd.reqParamCnt) {
            // A first required parameter with idx 1 sits at position 0, so the user fills in the
            // first param and it is not compared against the catalog.
            final int idx = cmd.reqParams_vec.get(0).idx - 1;
            if (idx == 0)
              paramsNr = true;
          }
          if (paramsNr ||
              (cmd.param_vec.size() <= 0) ||
              (curr_cmd.param_vec.size() <= 0) ||
              (cmd.param_vec.get(0).equalsIgnoreCase(curr_cmd.param_vec.get(0)))) {
            // Only identity fields are copied; the line keeps its own cmd_value and params, so the
            // arguments from the file are preserved, and reqParams_vec is shared with the catalog
            // entry.
            curr_cmd.cmd_nr = cmd.cmd_nr;
            curr_cmd.cmd_name = cmd.cmd_name;
            curr_cmd.cmd_description = cmd.cmd_description;
            curr_cmd.cmd_prefix = cmd.cmd_prefix;
            curr_cmd.reqParams_vec = cmd.reqParams_vec;
            curr_cmd.setDisplay(cmd.isDisplay());
            curr_cmd.setId(cmd.getId());
            idNull = false;
            break;
          }
        }
      }
      // The name becomes the first token and the description the last path segment of the whole
      // line; display is false only when cmd_value is empty, so blank lines stay in the list and
      // file but are hidden.
      if (idNull) // command is not defined in the shutdown command resources
      {
        curr_cmd.cmd_nr = errCMD;
        curr_cmd.cmd_name = curr_cmd.cmd_value;
        curr_cmd.cmd_description = getCustomCommandDesc(curr_cmd.getCommand());
        curr_cmd.cmd_prefix = "";
        curr_cmd.setDisplay(0 < curr_cmd.cmd_name.length());
      }
    }
  }

  /**
   * Opening the FileWriter truncates the file, then each selected command is written as one line
   * rebuilt by getCommand.
   */
  public void writeCmdFile() {
    PrintWriter out = null;

    try {
      out = new PrintWriter(new FileWriter(this.shutdownFile_name));
      for (int i = 0; i < this.selected_listModel.size(); i++)
        out.println(this.selected_listModel.get(i).getCommand());
      System.out.println("DEBUG: writeCmdFile: successfully wrote file: " + this.shutdownFile_name);
      Helper.printDebug("DEBUG: writeCmdFile: successfully wrote file: " + this.shutdownFile_name + "\n", 9);
    }
    catch (Exception e) {
      e.printStackTrace();
      Helper.printlnDebug("RCCMDShutdownWriter: writeCmdFile: caught Exception[" + e.getMessage() + "]!", 9);
    }
    finally {
      if (out != null) out.close();
    }
  }

  /**
   * Returns the catalog under "commandstructure", a host OS label, and one entry per selected
   * command. Unrecognised OS values keep the label "Windows". lineNo is 1-based. org.json append
   * creates an array on first use, so "params" or "shutdowncommands" is absent when there is
   * nothing to add.
   */
  public JSONObject allCmdsAsJsonArray() {
    JSONObject retObj = new JSONObject();
    String hostOS = "Windows";
    String osValue = Helper.getHostOS();
    if (osValue.equals("lin"))
      hostOS = "Linux";
    else if (osValue.equals("vma"))
      hostOS = "vMA";
    else if ("mac".equals(osValue))
      hostOS = "Mac OS";
    try {
      retObj.put("commandstructure", this.cmdstructureAsJson());
      retObj.put("hostos", hostOS);
      for (int ii = 0; ii < this.selected_listModel.size(); ++ii) {
        JSONObject jobj = new JSONObject();
        jobj.put("lineNo", ii + 1);
        jobj.put("desc", this.selected_listModel.get(ii).toString());
        jobj.put("line", this.selected_listModel.get(ii).getCommand());
        jobj.put("cmdname", this.selected_listModel.get(ii).cmd_value);
        jobj.put("display", this.selected_listModel.get(ii).display ? "true" : "false");
        for (int jj = 0; jj < this.selected_listModel.get(ii).param_vec.size(); ++jj)
          jobj.append("params", this.selected_listModel.get(ii).param_vec.get(jj));
        jobj.put("cmdnr", this.selected_listModel.get(ii).cmd_nr);
        retObj.append("shutdowncommands", jobj);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Helper.printlnDebug("RCCMDShutdownWriter: writeCmdFile: caught Exception[" + e.getMessage() + "]!", 9);
    }
    return retObj;
  }

  /**
   * cmdNo is the 0-based index in the catalog, so with a full load cmdNo 0 is CMD1; with org.json,
   * putting a null id leaves the "id" key out.
   */
  public JSONObject cmdstructureAsJson() {
    JSONObject retObj = new JSONObject();
    try {
      final int cnt = this.all_ShutDownCommand_vec.size();
      retObj.put("cmdCnt", cnt);
      for (int ii = 0; ii < cnt; ii++) {
        JSONObject jobj = new JSONObject();
        ShutDownCommand cmd_obj = this.all_ShutDownCommand_vec.get(ii);
        final int paramCnt = cmd_obj.param_vec.size();
        jobj.put("id", cmd_obj.getId());
        jobj.put("cmdNo", ii);
        jobj.put("name", cmd_obj.cmd_name);
        jobj.put("description", cmd_obj.cmd_description);
        jobj.put("value", cmd_obj.cmd_value);
        jobj.put("paramCnt", paramCnt);
        for (int jj = 0; jj < paramCnt; ++jj)
          jobj.append("params", cmd_obj.param_vec.get(jj));
        jobj.put("requiredParamCnt", cmd_obj.reqParamCnt);
        if (null != cmd_obj.reqParams_vec) {
          final int prS = cmd_obj.reqParams_vec.size();
          for (int jj = 0; jj < prS; ++jj) {
            JSONObject param = new JSONObject();
            param.put("idx", cmd_obj.reqParams_vec.get(jj).idx);
            param.put("name", cmd_obj.reqParams_vec.get(jj).name);
            param.put("type", cmd_obj.reqParams_vec.get(jj).type);
            jobj.append("param_names", param);
          }
        }
        jobj.put("display", cmd_obj.isDisplay() ? "true" : "false");
        retObj.append("shutdowncommands", jobj);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Helper.printlnDebug("RCCMDShutdownWriter: cmdstructureAsJson: caught Exception[" + e.getMessage() + "]!", 9);
    }
    return retObj;
  }

  /**
   * Prints to standard output with a 0-based lineNo, unlike the 1-based lineNo in the JSON.
   */
  public void dumpShutDownCommands(final Vector<ShutDownCommand> sdv) {
    for (int ii = 0; ii < sdv.size(); ++ii) {
      System.out.println("lineNo      : " + ii + ",");
      System.out.println("description : " + sdv.elementAt(ii).cmd_description + ",");
      System.out.println("line        : " + sdv.elementAt(ii).getCommand() + ",");
      System.out.println("name        : " + sdv.elementAt(ii).toString() + ",");
      System.out.println("id          : " + sdv.elementAt(ii).getId() + ",");
      System.out.println("cmdname     : " + sdv.elementAt(ii).cmd_value + ",");
      System.out.print("params      : [");
      for (int jj = 0; jj < sdv.elementAt(ii).param_vec.size(); ++jj) {
        if (0 < jj)
          System.out.print(", ");
        System.out.print(jj + " : " + sdv.elementAt(ii).param_vec.elementAt(jj));
      }
      System.out.println(" ]\r\n");
    }
  }

  public void dumpParsedCommands() {
    for (int i = 0; i < this.selected_listModel.size(); i++) {
      System.out.println("Command Name: "
        + this.selected_listModel.get(i).cmd_name);
      System.out.println("Command Prefix: "
        + this.selected_listModel.get(i).cmd_prefix);
      System.out.println("Command Line: "
        + this.selected_listModel.get(i).getCommand() + "\n");
    }
  }

  /**
   * Only the "line" field of each object is read, and the commands are rebuilt from text exactly
   * as from the file; an object without "line" throws JSONException to the caller.
   */
  private Vector<ShutDownCommand> JSONArray2ShutdownCommandVector(
      final JSONArray jarr) throws JSONException {
    Vector<ShutDownCommand> sdv = new Vector<ShutDownCommand>();
    for (int ii = 0; ii < jarr.length(); ++ii) {
      JSONObject strObj = jarr.getJSONObject(ii);
      ShutDownCommand sdc = new ShutDownCommand(strObj.getString("line"));
      sdv.add(sdc);
    }
    this.completeShutDownCommands(sdv);
    return sdv;
  }

  /**
   * The new list is assigned only after the whole array converts, so bad input leaves the previous
   * list and the file untouched.
   */
  public void updateSelectedList(JSONObject nextcmds) {
    try {
      this.selected_listModel = this.JSONArray2ShutdownCommandVector(nextcmds
        .getJSONArray("cmds"));
      this.writeCmdFile();
    } catch (Exception e) {
      e.printStackTrace();
      Helper.printlnDebug("RCCMDShutdownWriter: updateSelectedList: caught Exception[" + e.getMessage() + "]!", 9);
    }
  }

  /**
   * lin, vma and mac all use the Linux bundle; any other value leaves isLinux at false.
   */
  private void setHostOS() {
    String hostOS = Helper.getHostOS();
    if ("lin".equals(hostOS))
      isLinux = true;
    else if ("vma".equals(hostOS))
      isLinux = true;
    else if ("mac".equals(hostOS))
      isLinux = true;
    else if ("win".equals(hostOS))
      isLinux = false;
  }

  private String getCustomCommandDesc(String cmd) {
    String retStr = cmd;
    // The greedy first group runs to the last slash or backslash, and group 2 is the rest of the
    // line. For example, "C:\tools\off.bat -x" gives "off.bat -x" and "/usr/bin/x -f /tmp/a" gives
    // "a". A line with no separator is returned whole.
    Pattern pattern = Pattern.compile("(.*)[\\/\\\\]([^\\/\\\\]+)$");
    Matcher matcher = pattern.matcher(cmd);
    if (matcher.matches()) {
      retStr = matcher.group(2);
    }
    return retStr;
  }
} /* RCCMDShutdownWriter */
