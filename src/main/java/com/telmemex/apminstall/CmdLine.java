package com.telmemex.apminstall;

import com.telmemex.apminstall.libs.com.sanityinc.jargs.CmdLineParser;
import com.telmemex.apminstall.libs.com.sanityinc.jargs.CmdLineParser.Option;
import com.telmemex.apminstall.libs.com.sanityinc.jargs.CmdLineParser.OptionException;

import java.util.ArrayList;
import java.util.List;

public class CmdLine {
  
  /**
   * This method parses command line arguments and prints usage text if an invalid set of args
   * is supplied.
   *
   * The cmd line syntax is similar to GNU. See usage for details.
   *
   * @param args The array of arguments passed to the main method of this app.
   * @return A {@link CmdLineData} object containing the configuration settings specified
   *         via the command line
   */
  public CmdLineData parseCmdLineArgs(String[] args) {
    final CmdLineParser parser = new CmdLineParser();

    // Every option is registered through addHelp so that printUsage lists it, in the order
    // registered here; an option added without addHelp would still parse but never appear in the
    // usage text.
    final Option<String> licenseArg = addHelp(parser.addStringOption('l', "license"),
                                      "License Key");
    final Option<String> nameArg = addHelp(parser.addStringOption('n', "name"),
                                    "Name of App/JVM to identify in DripStat UI");
    final Option<String> appServerArg = addHelp(parser.addStringOption('a', "appserver"),
                                         "Absolute path to app server root");
    final Option<Boolean> versionArg = addHelp(parser.addBooleanOption('v', "version"),
                                               "Print agent version");
    final Option<Boolean> helpArg = addHelp(parser.addBooleanOption('h', "help"),"Print this msg");

    // A malformed option prints the parser's message and the usage, then exits with status 2,
    // which keeps it apart from status 1 for a missing command or name.
    try {
      parser.parse(args);
    } catch (OptionException ex) {
      System.err.println(ex.getMessage() + "\n");
      printUsage(args);
      System.exit(2);
    }

    // Version is checked before help, so with both -v and -h only the version prints. Both exit 0
    // before the install command is required.
    if (parser.getOptionValue(versionArg, false)) {
      System.out.println(JarFileProperties.getVersion());
      System.exit(0);
    }
    
    if (parser.getOptionValue(helpArg, false)) {
      printUsage(args);
      System.exit(0);
    }
    
    final String[] trailingArgs = parser.getRemainingArgs();    
    // Exactly one trailing word, "install", is accepted; no command, a different word or extra
    // words print usage and exit 1.
    if (trailingArgs == null ||
        trailingArgs.length != 1 ||
        !trailingArgs[0].equals("install")) {
      printUsage(args);
      System.exit(1);
    }
    
    final CmdLineData data = new CmdLineData();
    // Unset options default to "", so these fields are never null. License and app server may stay
    // empty; only the name is required.
    data.license = parser.getOptionValue(licenseArg, "");
    data.name = parser.getOptionValue(nameArg, "");
    data.appServer = parser.getOptionValue(appServerArg, "");
    
    if(data.name.isEmpty()) {
      System.out.println("Please specify an app name using the argument: -n \"YourAppName\"");
      System.exit(1);
    }

    return data;
  }

  /**
   * Simple class embodying the configuration settings specified via the command line
   */
  public static class CmdLineData {
    public String license;
    public String name;
    public String appServer;


    @Override
    public String toString() {
      return "CmdLineData{" +
        "license='" + license + '\'' +
        ", name='" + name + '\'' +
        ", appServer='" + appServer + '\'' +
        '}';
    }
  }
  
  private <T> Option<T> addHelp(Option<T> option, String helpString) {
    optionHelpStrings.add(" -" + option.shortForm() + " | --" + option.longForm() + "\t" + helpString);
    return option;
  }
  
  private void printUsage(String[] args) {
    System.out.println("usage: install [options]");
    System.out.println("options:");
    for (String helpString : optionHelpStrings)
      System.out.println(helpString);
  }
  
  /**
   * Filled by addHelp and never cleared, so a second parseCmdLineArgs call on the same instance
   * prints each usage line twice.
   */
  private final List<String> optionHelpStrings = new ArrayList<String>();  
  
}
