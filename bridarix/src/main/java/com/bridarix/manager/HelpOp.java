/*
 * Answers the help command from the name-to-operation map passed in: with no argument it lists the
 * command names, and with one it returns that command's help text.
 */
package com.bridarix.manager;

import java.util.Map;
import java.util.TreeSet;

/**
 * Lists the available commands and shows help for a single command.
 */
public class HelpOp extends AbstractOperation {

    private final Map<String, Operation> ops;

    public HelpOp(ManagementContext context, Map<String,Operation> ops) {
        super("help", context);
        this.ops = ops;
    }

    @Override
    public String getHelp() {
        return "Displays help for each available command";
    }


    @Override
    public String doAction() {
        // Names are sorted alphabetically. help always comes first through this prefix, and help,
        // requestgc, updateconfig and trace are left out of the list. After every eighth listed
        // name, a newline and six spaces (the width of "help  ") start a new row, so with ten
        // names the second row holds the last two.
        StringBuilder sb = new StringBuilder("help  ");
        int count = 0;
        boolean firstOnLine = true;
        for (String opStr : new TreeSet<String>(ops.keySet())) {
            if (opStr.equals("help") ||
                opStr.equals("requestgc")||
                opStr.equals("updateconfig")||
                opStr.equals("trace")
                    ) {
                continue;
            }

            if (firstOnLine) {
                sb.append(opStr);
                firstOnLine = false;
            } else {
                sb.append(" | ").append(opStr);
            }
            count += 1;
            if (count % 8 == 0) {
                sb.append("\n      ");
                firstOnLine = true;
            }
        }
        return sb.toString();
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        // Other arguments are ignored, and an unknown name throws instead of returning text.
        Operation op = ops.get(modifier);
        if (op == null) {
            throw new IllegalArgumentException("Unknown operation: " + modifier);
        } else {
            return op.getHelp();
        }
    }

}
