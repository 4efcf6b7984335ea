/*
 * Holds integer-to-value tables for zip library errors, cloud storage errors and Java system
 * property keys, plus helpers that build strings, register algorithms on a Bouncy Castle
 * ConfigurableProvider and read through stream helpers. Codes start at 1. The zip tables
 * zipErrorCode, zipErrorName and zipErrorMessage run in parallel from 1 to 25, so code 12 gives
 * -105, "MZ_CRC_ERROR" and "Invalid CRC". The cloud tables cloudErrorName and cloudErrorResId run
 * in parallel from 1 to 14. Every switch throws a NullPointerException through throw null for a
 * code it does not list, and getSystemProperty chains systemPropertyKey into System.getProperty.
 */
package app.lookup;

import br.com.telbetix.leitor_manga.KuroReaderApp;
import br.com.telbetix.leitor_manga.SplitViewerSetupActivity;
import br.com.telbetix.leitor_manga_pro.R;

import java.util.Locale;
import java.util.Objects;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

import bytes.ByteOps;
import reader.ReaderHost;
import formatting.PixelFormatter;
import enums.ErrorCodeSource;
import crypto.KeyParams;
import stream.ChunkReader;

public final class ErrorTables implements PixelFormatter {
    /**
     * Shared instance for callers that need a PixelFormatter; the public constructor still lets
     * other instances be created.
     */
    public static final ErrorTables INSTANCE = new ErrorTables();

    public ErrorTables() {
    }

    /**
     * Passes 25 to ErrorCodeSource.values, which is the number of entries in each zip table.
     */
    public static int[] getCodes() {
        return ErrorCodeSource.values(25);
    }

    /**
     * Code 1 gives -911, and codes 2 to 6 give -1 and then -3 to -6, skipping -2. Codes 7 to 25
     * count down from -100 to -118, so code 7 + n gives -(100 + n); for example, 20 gives -113.
     */
    public static int zipErrorCode(int i) {
        switch (i) {
            case 1:
                return -911;
            case 2:
                return -1;
            case 3:
                return -3;
            case 4:
                return -4;
            case 5:
                return -5;
            case 6:
                return -6;
            case 7:
                return -100;
            case 8:
                return -101;
            case 9:
                return -102;
            case 10:
                return -103;
            case 11:
                return -104;
            case 12:
                return -105;
            case 13:
                return -106;
            case 14:
                return -107;
            case 15:
                return -108;
            case 16:
                return -109;
            case 17:
                return -110;
            case 18:
                return -111;
            case 19:
                return -112;
            case 20:
                return -113;
            case 21:
                return -114;
            case 22:
                return -115;
            case 23:
                return -116;
            case 24:
                return -117;
            case 25:
                return -118;
            default:
                throw null;
        }
    }

    /**
     * Uses the same numbering as zipErrorCode, so the name at code i belongs to the number
     * returned for code i.
     */
    public static String zipErrorName(int i) {
        switch (i) {
            case 1:
                return "MZ_UNKNOWN_ERROR";
            case 2:
                return "MZ_STREAM_ERROR";
            case 3:
                return "MZ_DATA_ERROR";
            case 4:
                return "MZ_MEM_ERROR";
            case 5:
                return "MZ_BUF_ERROR";
            case 6:
                return "MZ_VERSION_ERROR";
            case 7:
                return "MZ_END_OF_LIST";
            case 8:
                return "MZ_END_OF_STREAM";
            case 9:
                return "MZ_PARAM_ERROR";
            case 10:
                return "MZ_FORMAT_ERROR";
            case 11:
                return "MZ_INTERNAL_ERROR";
            case 12:
                return "MZ_CRC_ERROR";
            case 13:
                return "MZ_CRYPT_ERROR";
            case 14:
                return "MZ_EXIST_ERROR";
            case 15:
                return "MZ_PASSWORD_ERROR";
            case 16:
                return "MZ_SUPPORT_ERROR";
            case 17:
                return "MZ_HASH_ERROR";
            case 18:
                return "MZ_OPEN_ERROR";
            case 19:
                return "MZ_CLOSE_ERROR";
            case 20:
                return "MZ_SEEK_ERROR";
            case 21:
                return "MZ_TELL_ERROR";
            case 22:
                return "MZ_READ_ERROR";
            case 23:
                return "MZ_WRITE_ERROR";
            case 24:
                return "MZ_SIGN_ERROR";
            case 25:
                return "MZ_SYMLINK_ERROR";
            default:
                throw null;
        }
    }

    /**
     * Codes 4 and 5 both give "CONNECTION_ERROR", whereas cloudErrorResId maps them to two
     * different string resources, so the name alone does not identify the code.
     */
    public static String cloudErrorName(int i) {
        switch (i) {
            case 1:
                return "UNKNOWN";
            case 2:
                return "WRONG_USER_PASS";
            case 3:
                return "LOGIN_NOT_FOUND";
            case 4:
                return "CONNECTION_ERROR";
            case 5:
                return "CONNECTION_ERROR";
            case 6:
                return "INVALID_URL";
            case 7:
                return "FILE_NOT_FOUND";
            case 8:
                return "FILE_ALREADY_EXISTS";
            case 9:
                return "FILE_NOT_EXISTS";
            case 10:
                return "FILE_NOT_WRITABLE";
            case 11:
                return "INVALID_NAME";
            case 12:
                return "ACCESS_DENIED";
            case 13:
                return "SYM_LINK";
            case 14:
                return "DISCONNECTED_STORAGE";
            default:
                throw null;
        }
    }

    /**
     * Returns standard Java system property names numbered 1 to 28, which getSystemProperty then
     * looks up.
     */
    public static String systemPropertyKey(int i) {
        switch (i) {
            case 1:
                return "java.version";
            case 2:
                return "java.vendor";
            case 3:
                return "java.vendor.url";
            case 4:
                return "java.home";
            case 5:
                return "java.vm.specification.version";
            case 6:
                return "java.vm.specification.vendor";
            case 7:
                return "java.vm.specification.name";
            case 8:
                return "java.vm.version";
            case 9:
                return "java.vm.vendor";
            case 10:
                return "java.vm.name";
            case 11:
                return "java.specification.version";
            case 12:
                return "java.specification.vendor";
            case 13:
                return "java.specification.name";
            case 14:
                return "java.class.version";
            case 15:
                return "java.class.path";
            case 16:
                return "java.library.path";
            case 17:
                return "java.io.tmpdir";
            case 18:
                return "java.compiler";
            case 19:
                return "java.ext.dirs";
            case 20:
                return "os.name";
            case 21:
                return "os.arch";
            case 22:
                return "os.version";
            case 23:
                return "file.separator";
            case 24:
                return "path.separator";
            case 25:
                return "line.separator";
            case 26:
                return "user.name";
            case 27:
                return "user.home";
            case 28:
                return "user.dir";
            default:
                throw null;
        }
    }

    /**
     * Returns Android string resource ids for the same codes 1 to 14 as cloudErrorName; codes 7 to
     * 11 use the general file error strings rather than the cloud ones.
     */
    public static int cloudErrorResId(int i) {
        switch (i) {
            case 1:
                return R.string.cloud_error_unknown;
            case 2:
                return R.string.cloud_error_invalid_login;
            case 3:
                return R.string.cloud_error_host_not_logged;
            case 4:
                return R.string.cloud_error_connect_host;
            case 5:
                return R.string.cloud_error_connect_host_local;
            case 6:
                return R.string.cloud_error_invalid_url;
            case 7:
                return R.string.error_file_not_found;
            case 8:
                return R.string.error_storage_file_exists;
            case 9:
                return R.string.error_file_not_exists;
            case 10:
                return R.string.error_file_not_writable;
            case 11:
                return R.string.error_file_invalid_name;
            case 12:
                return R.string.cloud_error_access_denied;
            case 13:
                return R.string.cloud_error_sym_link;
            case 14:
                return R.string.cloud_error_storage_device;
            default:
                throw null;
        }
    }

    /**
     * Parallel to zipErrorName; the text for code 3 matches the text for code 1 in
     * CodeTables.archiveErrorMessage.
     */
    public static String zipErrorMessage(int i) {
        switch (i) {
            case 1:
                return "Unknown Error";
            case 2:
                return "Stream error";
            case 3:
                return "Archive header or data are damaged";
            case 4:
                return "Memory allocation error";
            case 5:
                return "Buffer error";
            case 6:
                return "Version error";
            case 7:
                return "End of list error";
            case 8:
                return "End of stream error";
            case 9:
                return "Invalid parameter error";
            case 10:
                return "File format error";
            case 11:
                return "Library internal error";
            case 12:
                return "Invalid CRC";
            case 13:
                return "Cryptography error";
            case 14:
                return "File does not exist";
            case 15:
                return "Invalid password error";
            case 16:
                return "Library support error";
            case 17:
                return "Hash error";
            case 18:
                return "Stream open error";
            case 19:
                return "Stream close error";
            case 20:
                return "Stream seek error";
            case 21:
                return "Stream tell error";
            case 22:
                return "Stream read error";
            case 23:
                return "Stream write error";
            case 24:
                return "Signing error";
            case 25:
                return "Symbolic link error";
            default:
                throw null;
        }
    }

    /**
     * Reads from the chunk reader at the sum of the three positions, so 4, 8 and 16 read at 28;
     * the sum is plain int addition and wraps negative past Integer.MAX_VALUE.
     */
    public static int readAtOffset(int first, int second, int third, ChunkReader chunkReader, int value) {
        return chunkReader.read(first + second + third, value);
    }

    /**
     * Appends the exception's toString, which is its class name plus any message, to the caller's
     * builder and returns the whole built text, so the builder keeps the appended part.
     */
    public static String appendExceptionMessage(Exception exception, StringBuilder builder) {
        builder.append(exception.toString());
        return builder.toString();
    }

    /**
     * Registers key with prefix and suffix joined, without touching any builder, and returns a
     * fresh builder that holds nextPrefix for the next entry.
     */
    public static StringBuilder newBuilderAfterRegister(String prefix, String suffix, ConfigurableProvider provider, String key, String nextPrefix) {
        provider.addAlgorithm(key, prefix + suffix);
        return new StringBuilder().append(nextPrefix);
    }

    /**
     * Appends ByteOps.format of the two ints and then suffix to the caller's builder, in that
     * order.
     */
    public static void appendFormatted(int first, int second, StringBuilder builder, String suffix) {
        builder.append(ByteOps.format(first, second));
        builder.append(suffix);
    }

    /**
     * Requires the application singleton returned by getInstance to be non-null; if it is null,
     * requireNonNull throws and readerHost.close is never reached.
     */
    public static void closeReader(ReaderHost readerHost) {
        Objects.requireNonNull(KuroReaderApp.getInstance());
        readerHost.close();
    }

    /**
     * Uses the addAlgorithm overload that takes KeyParams, registering prefix plus suffix under
     * type.
     */
    public static void registerKeyed(String prefix, String suffix, ConfigurableProvider provider, String type, KeyParams keyParams) {
        provider.addAlgorithm(type, keyParams, prefix + suffix);
    }

    /**
     * Returns null when the property is not set, and a code outside 1 to 28 throws in
     * systemPropertyKey before any lookup happens.
     */
    public static final String getSystemProperty(int i) {
        return System.getProperty(systemPropertyKey(i));
    }

    /**
     * Rounds to the nearest whole number and prints it with a px suffix in the default locale, so
     * 12.5f gives "13px" and -0.5f gives "0px".
     */
    @Override
    public String format(float value) {
        int mode = SplitViewerSetupActivity.mode;
        return String.format(Locale.getDefault(), "%dpx", Math.round(value));
    }
}
