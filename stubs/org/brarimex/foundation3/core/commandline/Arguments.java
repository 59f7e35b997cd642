/* Working replacement of the foundation command-line parser for this project: getopt-style options,
   read ahead of time, handed back in command-line order, with the operands collected apart. */
package org.brarimex.foundation3.core.commandline;

import java.util.ArrayList;
import java.util.List;

public class Arguments {

    private final List<Character> options = new ArrayList<Character>();
    private final List<String> parameters = new ArrayList<String>();
    private final List<String> files = new ArrayList<String>();
    private String[] usage = new String[0];
    private int current = -1;

    public void setUsage(String[] lines) {
        usage = lines;
    }

    /**
     * Splits argv into options and operands. A char listed in withParameter takes the rest of its
     * token or else the next token (null when there is none); other option chars have no parameter.
     */
    public void parseArgumentTokens(String[] argv, char[] withParameter) {
        String takes = new String(withParameter);
        boolean onlyFiles = false;
        for (int i = 0; i < argv.length; i++) {
            String token = argv[i];
            if (onlyFiles || !token.startsWith("-") || token.length() == 1) {
                files.add(token);
                continue;
            }
            if (token.equals("--")) {
                onlyFiles = true;
                continue;
            }
            for (int j = 1; j < token.length(); j++) {
                char c = token.charAt(j);
                options.add(c);
                if (takes.indexOf(c) < 0) {
                    parameters.add(null);
                    continue;
                }
                if (j + 1 < token.length()) {
                    parameters.add(token.substring(j + 1));
                } else {
                    parameters.add(i + 1 < argv.length ? argv[++i] : null);
                }
                break;
            }
        }
        current = -1;
    }

    /** The next option char, or -1 when there are no more. */
    public int getArguments() {
        if (current + 1 >= options.size()) {
            current = options.size();
            return -1;
        }
        return options.get(++current);
    }

    /** The parameter of the option last returned by getArguments(); null when it has none. */
    public String getStringParameter() {
        return current >= 0 && current < parameters.size() ? parameters.get(current) : null;
    }

    /** The operands, in command-line order. */
    public List<String> getAllFiles() {
        return files;
    }

    public void printUsage() {
        for (String line : usage) {
            System.err.println(line);
        }
    }
}
