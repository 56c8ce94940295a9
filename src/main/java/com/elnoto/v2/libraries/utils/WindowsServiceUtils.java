package com.elnoto.v2.libraries.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;

/**
 * Resolves Windows services through the registry and the output of the "sc" command.
 */
public class WindowsServiceUtils extends ServiceUtils {

  private static Logger log = Logger.getLogger(WindowsServiceUtils.class.getName());

  @Override
  public String getExecutablePathFromServiceName(String serviceName) throws RuntimeException {

    // Get the ImagePath key (this code only works on windows OSes with a registry)
    String executablePathPlusArgs =
        Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
            "SYSTEM\\CurrentControlSet\\Services\\" + serviceName, "ImagePath");
    log.debug("ExePath: " + executablePathPlusArgs);

    /*
     * Strip off command-line parameters, if there are any. The executable path is then delimited
     * by a pair of quotes. (If there's no pair of quotes, it's just a path)
     */
    if (executablePathPlusArgs.contains("\"")) {
      // Example: "\"C:\dir\svc.exe\" -run" yields C:\dir\svc.exe, the text between the first two
      // quotes.
      int indexOfFirstApostrophe = executablePathPlusArgs.indexOf("\"");
      int indexOfSecondApostrophe = executablePathPlusArgs.indexOf("\"", indexOfFirstApostrophe + 1);
      return executablePathPlusArgs.substring(indexOfFirstApostrophe + 1, indexOfSecondApostrophe);
    } else {
      return executablePathPlusArgs;
    }
  }

  @Override
  protected List<WindowsServiceItem> getServices() {

    List<WindowsServiceItem> servList = new ArrayList<>();
    // "state= all" lists stopped services as well as running ones.
    String servicesCmdReply = Executor.Exec("sc queryex state= all type= service");

    // Each sc block starts with SERVICE_NAME and reaches FLAGS last, so an item is created on the
    // first and added on the second; a block without FLAGS is never added.
    WindowsServiceItem item = null;
    Scanner lineScanner = new Scanner(servicesCmdReply);
    try {
      while (lineScanner.hasNextLine()) {

        String nextLine = lineScanner.nextLine();
        // Only "KEY : value" lines are parsed; blank and header lines are skipped.
        if (!nextLine.contains(":")) continue;
        Scanner lineParser = new Scanner(nextLine);
        lineParser.useDelimiter(":");
        // Keys are indented in sc output, so trimming is needed before the switch can match them.
        String name = lineParser.next().trim();

        String value = null;
        if (lineParser.hasNext()) value = lineParser.next().trim();

        switch (name)
        {
          case "SERVICE_NAME":
            item = new WindowsServiceItem();
            item.setServiceName(value);
            break;
          case "DISPLAY_NAME":
            item.setDisplayName(value);
            break;
          case "STATE":
          {
            // A STATE value such as "4  RUNNING" has a numeric code first, so only the second
            // token, e.g. RUNNING, is stored.
            Scanner stateParser = new Scanner(value);
            stateParser.next(); /* skip the first token */
            item.setServiceState(stateParser.next());
            stateParser.close();
            break;
          }
          case "PID":
            item.setPid(value);
            break;
          case "FLAGS":
            servList.add(item);
            /* Not caring about the other data from the sc output. */
            break;
          default:
            break;
        }
        lineParser.close();
      }
    } catch (Exception e) {
      log.error("", e);
    }
    lineScanner.close();
    return servList;
  }
}
