package com.lantarex.vncserver.core;

import java.util.Hashtable;

/**
 * Base class of command string parsing and handling classes.
 * Implements extracting values from, and validating, the representation of a command string object.
 */
public abstract class VncCommandStringBase
{
    /** The parameter that identifies the command type. */
    public static String TYPE = "t";

    /** The parameter that identifies the protocol version. */
    public static String VERSION = "v";

    /**
     * Characters allowed in names and values besides ASCII letters and digits. Anything else,
     * including spaces and ';', is rejected.
     */
    private static String specialChars = "$-_.+!*'(),=";

    /**
     * Keyed by parameter name, and putField allows each name at most once. Hashtable order is
     * unspecified, so the input order is not kept.
     */
    protected Hashtable<String, String> fields = new Hashtable<String, String>();

    public String toString()
    {
        // Prints the table, e.g. {t=PING, v=1}, in no guaranteed order.
        return fields.toString();
    }

    /**
     * Always throws. Code that follows a call to it, such as the substring after the '=' check,
     * never runs on failure.
     */
    private void failWithCode(int code) throws VncException
    {
        throw new VncException(code);
    }

    private void failInvalidCommand() throws VncException
    {
        failWithCode(VncServerCoreErrors.VNCSERVER_ERR_INVALID_COMMAND_STRING);
    }

    /**
     * An empty string passes, so a parameter such as "=x" yields a field with an empty name.
     */
    private boolean isValidCharacters(String value)
    {
        int i, l = value.length();
        for (i = 0; i < l; i++) {
            char c = value.charAt(i);
            if (!((c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') ||
                    (specialChars.indexOf(c) != -1))) {
                return false;
            }
        }
        return true;
    }

    protected void putField(String name, String value) throws VncException
    {
        // The duplicate check comes before the put, so a rejected parameter never replaces an
        // earlier value.
        if (fields.containsKey(name) ||
            !isValidCharacters(name) ||
            !isValidCharacters(value))
            failInvalidCommand();

        fields.put(name, value);
    }

    /**
     * Identifiers are 1 to 16 characters of uppercase letters, digits and '_'. "PING_1" passes;
     * "ping" and an empty value fail.
     */
    private void putIdentifierField(String name, String value) throws VncException
    {
        int i, l = value.length();

        if (l < 1 || l > 16)
            failInvalidCommand();

        for (i = l - 1; i >= 0; i--) {
            char c = value.charAt(i);
            if (!((c >= 'A' && c <= 'Z') ||
                  (c >= '0' && c <= '9') ||
                   c == '_'))
                failInvalidCommand();
        }
        putField(name, value);
    }

    /**
     * Bounds are inclusive. A parse failure and an out-of-range value both throw failReason, but
     * an invalid-character failure from putField keeps its own code.
     */
    private void putRangedIntField(String name, String value,
                           int lowerBound, int upperBound, int failReason) throws VncException
    {
        try {
            int i = Integer.parseInt(value);

            if (i < lowerBound || i > upperBound)
                failWithCode(failReason);

            putField(name, value);
        } catch (NumberFormatException e) {
            failWithCode(failReason);
        }
    }

    private void putIntField(String name, String value) throws VncException
    {
        // The full int range means only non-numbers or overflow fail, e.g. "2147483648".
        putRangedIntField(name, value,
                          Integer.MIN_VALUE, Integer.MAX_VALUE,
                          VncServerCoreErrors.VNCSERVER_ERR_INVALID_COMMAND_STRING);
    }

    private void validateHeader() throws VncException
    {
        try {
            // Any VncException from the getters, such as a missing field or a non-numeric value,
            // is remapped below to an invalid command string.
            if (getInt(VERSION) != 1)
                failInvalidCommand();
            if (getString(TYPE) == null)
                failInvalidCommand();
        } catch (VncException e) {
            failInvalidCommand();
        }
    }

    private void parseParameter(String param)
            throws VncException, NumberFormatException,
                   IndexOutOfBoundsException
    {
        // Splits at the first '='. Since '=' is an allowed character, "k=a=b" stores "a=b" under
        // k.
        int e = param.indexOf('=');
        if (e == -1) {
            failInvalidCommand();
        }
        String name = param.substring(0, e);
        String value = param.substring(e + 1);
        
        if (name.equals("v")) {
            // "v" must be the first parameter: any earlier field makes it invalid.
            if (fields.size() != 0) {
                failInvalidCommand();
            }
            putIntField(name, value);
        } else if (name.equals(TYPE)) {
            // A second t parameter is rejected here, before putIdentifierField.
            if (fields.containsKey(TYPE)) {
                failInvalidCommand();
            }
            putIdentifierField(name, value);
        } else {
            putField(name, value);
        }
    }

    /**
     * Parses a command string object based on an input string and pre-determined correct string object format.
     *
     * @param cmdString The string representation of the command string object
     * @throws VncException if the input string is not a valid command string
     */
    public void parse(String cmdString) throws VncException
    {
        // Cleared first so fields from an earlier call never mix in. After a failure, fields
        // stored before the bad parameter remain.
        fields.clear();
        try {
            // The throw keeps trim from ever seeing null.
            if (cmdString == null)
                failInvalidCommand();
            String cmd = cmdString.trim();
            if (!cmd.startsWith("vnccmd:")) {
                failInvalidCommand();
            }
            try {
                cmd = cmd.substring("vnccmd:".length());
                int s = 0;
                // Splits on ';'. "vnccmd:v=1;t=PING" gives "v=1" then "t=PING". A trailing ';' or
                // a bare "vnccmd:" yields an empty segment with no '=', which fails.
                for (int e = 0; e != -1; s = e + 1) {
                    e = cmd.indexOf(';', s);
                    if (e == -1) {
                        parseParameter(cmd.substring(s));
                    } else {
                        parseParameter(cmd.substring(s, e));
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                failInvalidCommand();
            } catch (NumberFormatException e) {
                failInvalidCommand();
            }

            // The header is checked only after every parameter is stored, so v and t may appear
            // anywhere that parseParameter allows.
            validateHeader();
        } catch (VncException ve) {
            // Keeps the error code but replaces the message with the raw input. That input is null
            // when the input was null.
            throw new VncException(ve.errorCode, cmdString);
        }
    }

    /**
     * Determines whether a parameter is present in an object.
     *
     * @param name The name identifying the parameter
     * @return true if the named parameter is present
     */
    public boolean parameterPresent(String name)
    {
        return fields.containsKey(name);
    }

    /**
     * Parses the named parameter as a 32 bit signed integer.
     *
     * @param name The name identifying the parameter
     * @return the integer value stored in the parameter
     * @throws VncException if the parameter is not present or is not a valid integer
     */
    public int getInt(String name) throws VncException
    {
        try {
            // A missing field gives VNCSERVER_ERR_INVALID_COMMAND_STRING from getString. A
            // non-number gives VNCSERVER_ERR_INVALID_PARAMETER.
            return Integer.parseInt(getString(name));
        } catch (NumberFormatException e) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER,
                                   e.getMessage());
        }
    }

    /**
     * Boolean values are true if an integer value of 1 was parsed, and false for
     * any other integer value.
     *
     * @param name The name identifying the parameter
     * @return the boolean value stored in the parameter
     * @throws VncException if the parameter is not present or is not a valid integer
     */
    public boolean getBoolean(String name) throws VncException
    {
        // "1" is true; "0", "2" and "-1" are all false.
        return (getInt(name) == 1);
    }

    /**
     * Returns the string within the command string object identified by name.
     *
     * @param name The name identifying the parameter
     * @return the string stored in the parameter
     * @throws VncException if the requested parameter is not present
     */
    public String getString(String name) throws VncException
    {
        String val = fields.get(name);

        if (val == null)
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_COMMAND_STRING);
        return val;
    }

    /**
     * Returns the type of the command string object, equivalent to getString(TYPE).
     *
     * @return the string representing the command string object type
     */
    public String getType()
    {
        try {
            // An unchecked exception, because t is absent only when no parse has stored it.
            return getString(TYPE);
        } catch (VncException e) {
            throw new IllegalStateException(
                    "Cannot get type on unparsed command string object");
        }
    }

    /**
     * Supplied by subclasses. Any exception thrown is reported by getBase64Value as
     * VNCSERVER_ERR_INVALID_PARAMETER.
     */
    protected abstract byte [] decodeBase64(String encoded) throws Exception;

    /**
     * Byte Array Values are given in base 64 encoding.
     *
     * @param name The name identifying the parameter
     * @return the binary data stored in the parameter
     * @throws VncException if the requested parameter is not present or cannot be decoded
     */
    public byte [] getBase64Value(String name) throws VncException
    {
        String base64Value = getString(name);
        try {
            return decodeBase64(base64Value);
        } catch (Exception e) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER,
                                   e.getMessage());
        }
    }
}
