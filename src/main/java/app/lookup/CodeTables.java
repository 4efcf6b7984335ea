/*
 * Maps small integer codes, numbered from 1, to booleans, negative error numbers, archive error
 * names and messages, longs and display names. It also adds small helpers for building strings,
 * inflating layouts and registering algorithms on a Bouncy Castle ConfigurableProvider. The tables
 * share their numbering, so the same i picks entry i in negativeErrorCode, archiveErrorName and
 * archiveErrorMessage; code 6 gives -6, "MTAR_EBADCHKSUM" and "Bad checksum". Tables ending in
 * throw null raise a NullPointerException for an unlisted code, while dfsNodeType and
 * constraintName return the text "null" instead.
 */
package app.lookup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

import enums.ErrorCodeSource;
import stream.OffsetReader;

public final class CodeTables {

    /**
     * Passes 8 to ErrorCodeSource.values, which is the highest code handled by negativeErrorCode,
     * archiveErrorName and archiveErrorMessage.
     */
    public static int[] getCodes() {
        return ErrorCodeSource.values(8);
    }

    /**
     * Codes 1 and 4 give true and codes 2 and 3 give false; any other code throws a
     * NullPointerException through throw null.
     */
    public static boolean resolveFlagA(int i) {
        switch (i) {
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return true;
            default:
                throw null;
        }
    }

    /**
     * Unlike resolveFlagA, the odd codes 1 and 3 give true and the even codes 2 and 4 give false,
     * with the same exception outside 1 to 4.
     */
    public static boolean resolveFlagB(int i) {
        switch (i) {
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return true;
            case 4:
                return false;
            default:
                throw null;
        }
    }

    /**
     * Returns the negated code for 1 to 8, so 3 gives -3; any other code throws.
     */
    public static int negativeErrorCode(int i) {
        switch (i) {
            case 1:
                return -1;
            case 2:
                return -2;
            case 3:
                return -3;
            case 4:
                return -4;
            case 5:
                return -5;
            case 6:
                return -6;
            case 7:
                return -7;
            case 8:
                return -8;
            default:
                throw null;
        }
    }

    public static String archiveErrorName(int i) {
        switch (i) {
            case 1:
                return "MTAR_EFAILURE";
            case 2:
                return "MTAR_EOPENFAIL";
            case 3:
                return "MTAR_EREADFAIL";
            case 4:
                return "MTAR_EWRITEFAIL";
            case 5:
                return "MTAR_ESEEKFAIL";
            case 6:
                return "MTAR_EBADCHKSUM";
            case 7:
                return "MTAR_ENULLRECORD";
            case 8:
                return "MTAR_ENOTFOUND";
            default:
                throw null;
        }
    }

    /**
     * Uses the same numbering as archiveErrorName, so each name and message pair shares a code;
     * for example, 7 pairs "MTAR_ENULLRECORD" with the reference record message.
     */
    public static String archiveErrorMessage(int i) {
        switch (i) {
            case 1:
                return "Archive header or data are damaged";
            case 2:
                return "Error opening file";
            case 3:
                return "Error reading file";
            case 4:
                return "Error writing file";
            case 5:
                return "Error seeking file";
            case 6:
                return "Bad checksum";
            case 7:
                return "Cannot open file source for reference record";
            case 8:
                return "File not found";
            default:
                throw null;
        }
    }

    /**
     * Shifts a code down by one into a long, so 1 gives 0L and 6 gives 5L; codes 7 and 8, which
     * are valid in the tables above, throw here.
     */
    public static long codeToLong(int i) {
        switch (i) {
            case 1:
                return 0L;
            case 2:
                return 1L;
            case 3:
                return 2L;
            case 4:
                return 3L;
            case 5:
                return 4L;
            case 6:
                return 5L;
            default:
                throw null;
        }
    }

    /**
     * Reads at position base plus offset and then adds extra to the reader's result; for example,
     * base 10, offset 4 and extra 2 read at 14 and add 2.
     */
    public static int offsetRead(int base, int offset, OffsetReader offsetReader, int value, int extra) {
        return offsetReader.read(base + offset, value) + extra;
    }

    /**
     * The inflater comes from parent's context, while root and attachToRoot go straight to
     * inflate, so parent and root need not be the same group.
     */
    public static View inflateLayout(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    public static String concat(String prefix, int value) {
        return prefix + value;
    }

    public static String concatThree(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * Appends suffix to the caller's builder, so that builder is changed, and registers its full
     * text under key; the caller then continues with a new builder that holds nextPrefix.
     */
    public static StringBuilder registerAlgorithm(StringBuilder builder, String suffix, ConfigurableProvider provider, String key, String nextPrefix) {
        builder.append(suffix);
        provider.addAlgorithm(key, builder.toString());
        return new StringBuilder().append(nextPrefix);
    }

    /**
     * Registers the two key and value pairs in order and returns an empty builder for the next
     * entry.
     */
    public static StringBuilder registerAlgorithmPair(ConfigurableProvider provider, String firstKey, String firstValue, String secondKey, String secondValue) {
        provider.addAlgorithm(firstKey, firstValue);
        provider.addAlgorithm(secondKey, secondValue);
        return new StringBuilder();
    }

    /**
     * Unlike the throwing tables, an unknown code here returns the four-letter string "null"
     * rather than a null reference.
     */
    public static String dfsNodeType(int i) {
        switch (i) {
            case 1:
                return "DOMAIN";
            case 2:
                return "DC";
            case 3:
                return "SYSVOL";
            case 4:
                return "ROOT";
            case 5:
                return "LINK";
            default:
                return "null";
        }
    }

    /**
     * Uses the same fallback as dfsNodeType, so codes outside 1 to 8 give the text "null".
     */
    public static String constraintName(int i) {
        switch (i) {
            case 1:
                return "UNKNOWN";
            case 2:
                return "HORIZONTAL_DIMENSION";
            case 3:
                return "VERTICAL_DIMENSION";
            case 4:
                return "LEFT";
            case 5:
                return "RIGHT";
            case 6:
                return "TOP";
            case 7:
                return "BOTTOM";
            case 8:
                return "BASELINE";
            default:
                return "null";
        }
    }
}
