// Stands in for the jargs 2 command line parser (com.sanityinc.jargs.CmdLineParser, relocated),
// which no package registry serves. Own code, holding only the members the installer calls.
package com.telmemex.apminstall.libs.com.sanityinc.jargs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GNU-like option parser: "-n x", "-nx", "--name x", "--name=x", boolean "-v", "--version" and
 * grouped booleans "-vh". Words that are not options are kept as the remaining args; "--" ends
 * the options.
 */
public class CmdLineParser {

  /** An option with a one-letter short form and a long form. */
  public static class Option<T> {
    private final char shortForm;
    private final String longForm;
    private final boolean wantsValue;

    private Option(char shortForm, String longForm, boolean wantsValue) {
      this.shortForm = shortForm;
      this.longForm = longForm;
      this.wantsValue = wantsValue;
    }

    public String shortForm() {
      return String.valueOf(shortForm);
    }

    public String longForm() {
      return longForm;
    }
  }

  /** Thrown by parse for an unknown option or a missing or unexpected value. */
  public static class OptionException extends Exception {
    public OptionException(String msg) {
      super(msg);
    }
  }

  private final Map<String, Option<?>> options = new HashMap<String, Option<?>>();
  private final Map<Option<?>, Object> values = new HashMap<Option<?>, Object>();
  private final List<String> remainingArgs = new ArrayList<String>();

  public Option<String> addStringOption(char shortForm, String longForm) {
    return add(new Option<String>(shortForm, longForm, true));
  }

  public Option<Boolean> addBooleanOption(char shortForm, String longForm) {
    return add(new Option<Boolean>(shortForm, longForm, false));
  }

  private <T> Option<T> add(Option<T> option) {
    options.put("-" + option.shortForm, option);
    options.put("--" + option.longForm, option);
    return option;
  }

  /** Parses args; a later occurrence of an option replaces an earlier value. */
  public void parse(String[] args) throws OptionException {
    values.clear();
    remainingArgs.clear();
    for (int i = 0; i < args.length; i++) {
      final String arg = args[i];
      if (arg.equals("--")) {
        for (i++; i < args.length; i++)
          remainingArgs.add(args[i]);
      } else if (arg.startsWith("--")) {
        final int eq = arg.indexOf('=');
        final String name = eq < 0 ? arg : arg.substring(0, eq);
        final Option<?> option = find(name);
        if (!option.wantsValue) {
          if (eq >= 0)
            throw new OptionException("Option " + name + " takes no value");
          values.put(option, Boolean.TRUE);
        } else if (eq >= 0) {
          values.put(option, arg.substring(eq + 1));
        } else {
          if (i + 1 >= args.length)
            throw new OptionException("Option " + name + " requires a value");
          values.put(option, args[++i]);
        }
      } else if (arg.startsWith("-") && arg.length() > 1) {
        // Letters group: booleans one after another; a string option takes the rest of the word
        // or else the next arg.
        for (int c = 1; c < arg.length(); c++) {
          final Option<?> option = find("-" + arg.charAt(c));
          if (!option.wantsValue) {
            values.put(option, Boolean.TRUE);
          } else if (c + 1 < arg.length()) {
            values.put(option, arg.substring(c + 1));
            break;
          } else {
            if (i + 1 >= args.length)
              throw new OptionException("Option -" + arg.charAt(c) + " requires a value");
            values.put(option, args[++i]);
          }
        }
      } else {
        remainingArgs.add(arg);
      }
    }
  }

  private Option<?> find(String name) throws OptionException {
    final Option<?> option = options.get(name);
    if (option == null)
      throw new OptionException("Unknown option: " + name);
    return option;
  }

  /** The parsed value of option, or defaultValue when it was not given. */
  @SuppressWarnings("unchecked")
  public <T> T getOptionValue(Option<T> option, T defaultValue) {
    // Each call returns the value of the last occurrence and leaves it stored, so repeated calls
    // give the same value; jargs instead returns the occurrences one at a time, starting with the
    // first, and removes each one it returns.
    return values.containsKey(option) ? (T) values.get(option) : defaultValue;
  }

  /** The words that were not options, in their order. */
  public String[] getRemainingArgs() {
    return remainingArgs.toArray(new String[0]);
  }
}
