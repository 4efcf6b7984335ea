/*
 * Gives the reader access to SMB network shares through one of two client backends. The
 * constructor picks one from the "files_smb_backend" preference and stores it in smbBackend, and
 * each operation then branches on that value. Browsing starts with listFiles on the path "/",
 * which lists the shares of the account's host; deeper paths list folder entries as FileHeaders,
 * sorted by the user's sort preferences. On backend 1, later calls rebuild a URL from account.host
 * and FileHeader.path. On backend 2, delete, rename and openInputStream read host and path from
 * FileHeader.uri, which listFiles sets. listFiles and connect turn library failures into
 * StorageException codes, while delete and rename return false; the shared account field must be
 * set before any call that reads it.
 */
package app.smb;

import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import br.com.telbetix.leitor_manga.KuroReaderApp;
import br.com.telbetix.leitor_manga.filesystem.BaseFileSystem;
import br.com.telbetix.leitor_manga.filesystem.FileHeader;
import br.com.telbetix.leitor_manga.filesystem.FileHeaderFilter;
import br.com.telbetix.leitor_manga.filesystem.FileSystem;
import br.com.telbetix.leitor_manga.filesystem.FileSystem.Feature;
import br.com.telbetix.leitor_manga.filesystem.breadcrumb.Breadcrumb;
import br.com.telbetix.leitor_manga.utils.StorageUtils;
import br.com.telbetix.leitor_manga_pro.R;

import callbacks.ActionCallback;

import cloud.LoginDialog;
import cloud.StorageException;

import connection.JcifsManager;
import connection.SmbjManager;

import d9.v_2;

import g9.r_2;

import ha.e_2;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import jc.c0_2;
import jc.d0_2;

import sorting.FileComparator;

import storage.StorageType;

public final class SmbFileSystem extends BaseFileSystem<String> {
    // 2 when the "smbj" backend is chosen, otherwise 1
    public int smbBackend = 1;

    /**
     * Constructor without a context; it picks the backend exactly as the context constructor does.
     */
    public SmbFileSystem() {
        // Below Android 8.0 (API 26) the preference is never read and smbBackend stays 1.
        // Otherwise a missing preference defaults to "smbj", giving 2, and any other stored string
        // gives 1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            smbBackend = KuroReaderApp.getInstance().preferences.getString("files_smb_backend", "smbj").equals("smbj") ? 2 : 1;
    }

    /**
     * The context passed on here is what showLogin casts to an activity and what getStorageRoots
     * uses to list device storage.
     */
    public SmbFileSystem(android.content.Context context) {
        super(context);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            smbBackend = KuroReaderApp.getInstance().preferences.getString("files_smb_backend", "smbj").equals("smbj") ? 2 : 1;
    }

    @Override
    public final void showLogin() {
        // A new dialog is built on every call; its listener is an ActionCallback made from this
        // instance and the value 5, and the style is set before show.
        final LoginDialog dialog = new LoginDialog();
        dialog.setStyle(0, R.style.CurrentTheme_DesignDialog);
        dialog.listener = new ActionCallback(this, 5);

        // The context is cast to AppCompatActivity, so this works only when the file system was
        // built with such a context.
        dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "cloud_login_dialog");
    }

    @Override
    public final void logout() {}

    @Override
    public final boolean delete(FileHeader fileHeader) {
        if (smbBackend == 1) {
            try {
                String url = "smb://" + account.host;

                JcifsManager.Connection connection = JcifsManager.getInstance().getConnection(account);

                d0_2 smbFile = new d0_2((url + fileHeader.path + "/").replace('\\', '/'), connection.context);
                try {
                    // An hb.c_2 failure is rethrown through c0_2.c and then caught by the outer
                    // catch, giving false; the finally closes the object either way.
                    smbFile.g(smbFile.E1.l());
                } catch (hb.c_2 smbException) {
                    throw c0_2.c(smbException);
                } finally {
                    smbFile.close();
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                SmbjManager.Connection connection = SmbjManager.getInstance().getConnection(account);
                z9.c_2 smbPath = z9.c_2.d("//" + fileHeader.uri.getHost() + fileHeader.uri.getPath());

                // The parsed value's b field chooses what the session returns, cast to e_2; its c
                // field is the path passed to the calls below.
                e_2 share = (e_2) connection.getSession().b(smbPath.b);

                // The choice between the r call with true and the q call rests only on the
                // header's directory flag.
                if (fileHeader.directory)
                    share.r(smbPath.c, true);
                else
                    share.q(smbPath.c);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public final List<FileSystem.Account> getAccounts() {
        // Only accounts saved under the SMB type from getInfo are returned.
        return KuroReaderApp.getInstance().accounts.getByType(getInfo().type);
    }

    @Override
    public final Breadcrumb getBreadcrumb(FileHeader fileHeader) {
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.items = new ArrayList<>();
        // Every breadcrumb built here uses mode 3.
        breadcrumb.mode = 3;

        // For "/Comics/Vol1" the split gives "", "Comics", "Vol1", which become three items: the
        // account root, "/Comics/" and "/Comics/Vol1/".
        final String[] pathSegments = fileHeader.path.split("/");
        // "/".split("/") drops the trailing empty strings and gives length 0, so the root path
        // yields a single item titled with the account name. An empty path gives one empty segment
        // and takes the loop, which also yields only the root item.
        if (pathSegments.length == 0) {
            Breadcrumb.Item item = new Breadcrumb.Item();
            item.title = account.name;
            item.path = "/";
            item.icon = getInfo().iconRes;
            breadcrumb.items.add(item);
        } else {
            // Index 0 always becomes the account root item, whatever the first segment holds; for
            // paths starting with "/" that segment is the empty one.
            for (int i = 0; i < fileHeader.path.split("/").length; i++) {
                Breadcrumb.Item item;
                if (i == 0) {
                    item = new Breadcrumb.Item();
                    item.title = account.name;
                    item.path = "/";
                    item.icon = getInfo().iconRes;
                } else if (pathSegments[i].equals("")) {
                    continue;
                } else {
                    item = new Breadcrumb.Item();
                    item.title = pathSegments[i];
                    StringBuilder sB = new StringBuilder();
                    // Each prefix joins segments 0 to i, each followed by "/", so every item path
                    // except the root's "/" ends with a slash.
                    for (int j = 0; j <= i; j++) {
                        sB.append(pathSegments[j]);
                        sB.append("/");
                    }
                    item.path = sB.toString();
                }
                breadcrumb.items.add(item);
            }
        }

        // The list is never empty, because both branches add the root item, so currentIndex is at
        // least 0 and points at the deepest item.
        breadcrumb.currentIndex = breadcrumb.items.size() - 1;
        breadcrumb.path = fileHeader.path;

        return breadcrumb;
    }

    @Override
    public final List<Feature> getFeatures() {
        // Arrays.asList returns a fixed-size list, so adding or removing features on the result
        // throws.
        return Arrays.asList(
            Feature.REQUIRES_LOGIN,
            Feature.FAST_ACCESS,
            Feature.REQUIRES_DOWNLOAD,
            Feature.FILE_OPTIONS,
            Feature.FOLDER_OPTIONS,
            Feature.SUPPORT_IMAGE_READ,
            Feature.CREATE,
            Feature.DELETE,
            Feature.RENAME,
            Feature.GET_TYPE,
            Feature.GET_LAST_MODIFIED,
            Feature.LIST_CHILDREN,
            Feature.READ_CONTENT,
            Feature.URI,
            Feature.WRITE_CONTENT,
            Feature.APPEND_CONTENT,
            Feature.RANDOM_ACCESS_READ,
            Feature.RANDOM_ACCESS_WRITE,
            Feature.MINIMAL_MODE,
            Feature.NORMAL_MODE
        );
    }

    @Override
    public final ArrayList<FileHeader> getStorageRoots() {
        final ArrayList<FileHeader> roots = new ArrayList<>();

        final List<StorageUtils.StorageInfo> storageInfo = StorageUtils.getStorageList(context);
        for (int i = 0; i < storageInfo.size(); i++) {
            StorageUtils.StorageInfo info = storageInfo.get(i);

            // Each root gets only a name from the device storage list; its path is null, and no
            // storage type or account id is set.
            final FileHeader root = new FileHeader();
            root.name = info.name;
            root.path = null;

            roots.add(root);
        }

        return roots;
    }

    @Override
    public final FileSystem.Info getInfo() {
        // A new Info is built on every call; getAccounts and getBreadcrumb call it for the type
        // and the icon.
        final FileSystem.Info info = new FileSystem.Info();
        info.type = StorageType.SMB;
        info.titleRes = R.string.storage_smb;
        info.iconRes = R.drawable.ic_network_outline;
        info.scheme = "smb://";
        info.label = "SMB";

        return info;
    }

    @Override
    public final ArrayList<FileHeader> getShortcuts() {
        return new ArrayList<>();
    }

    @Override
    public final InputStream getInputStream(FileHeader fileHeader, boolean z) throws IOException, StorageException {
        if (smbBackend == 1) {
            JcifsManager.Connection connection = JcifsManager.getInstance().getConnection(account);
            String url = "smb://" + account.host;
            return connection.openInputStream(new d0_2((url + fileHeader.path + "/").replace('\\', '/'), connection.context), z);
        } else {
            return openInputStream(fileHeader.uri, z);
        }
    }

    @Override
    public final ArrayList<FileHeader> listFiles(FileHeader fileHeader, FileHeaderFilter filter) throws StorageException {
        if (smbBackend == 1) {
            final ArrayList<FileHeader> files = new ArrayList<>();
            if (fileHeader == null) return files;

            final String url = "smb://" + getAccount().host;
            // Only the exact string "/" is treated as the server level; "" or "//" go to the
            // folder branch.
            if (fileHeader.path.equals("/")) {
                try {
                    JcifsManager.Connection connection = JcifsManager.getInstance().getConnection(getAccount());

                    d0_2 server = new d0_2(url.replace('\\', '/'), connection.getContext());
                    // Share names have every "/" removed, so "Comics/" becomes the name "Comics"
                    // and the path "/Comics".
                    for (String shareName : server.r()) {
                        final FileHeader header = new FileHeader();
                        header.storageType = StorageType.SMB.getId();
                        header.accountId = getAccount().id;
                        header.name = shareName.replace("/", "");
                        header.size = -1;
                        header.directory = true;
                        header.hidden = false;
                        // Names ending in "$", such as "IPC$", are marked unreadable and left out
                        // by the check below, so they never reach the caller. Shares get size -1,
                        // lastModified 0 and writable false.
                        header.readable = !header.name.endsWith("$");
                        header.writable = false;
                        header.lastModified = 0;
                        header.path = "/" + header.name;
                        header.iconRes = R.drawable.ic_network_outline;

                        if (header.readable) files.add(header);
                    }
                    server.close();

                    Collections.sort(files, new FileComparator(KuroReaderApp.getInstance().preferences.getSortMode(), KuroReaderApp.getInstance().preferences.getSortOrder(), KuroReaderApp.getInstance().preferences.getFoldersFirst()));
                    return files;
                } catch (hb.c_2 smbException) {
                    smbException.printStackTrace();

                    // The logon message must match in full, ignoring case, and gives 2. The other
                    // checks are case-sensitive prefixes and give 4 or 12. A message matching none
                    // of them goes on to the cause check and then to 1.
                    if (smbException.getMessage() != null) {
                        final String message = smbException.getMessage();

                        if ("Logon failure: unknown user name or bad password.".equalsIgnoreCase(message))
                            throw new StorageException(2);
                        else if (message.startsWith("Failed to connect"))
                            throw new StorageException(4);
                        else if (message.startsWith("Access is denied."))
                            throw new StorageException(12);
                    }

                    // A cause whose text starts with an UnknownHostException gives the same code 4
                    // as a "Failed to connect" message.
                    if (smbException.getCause() != null && smbException.getCause().toString().startsWith("java.net.UnknownHostException:"))
                        throw new StorageException(4);

                    throw new StorageException(1);
                } catch (MalformedURLException e) {
                    // A MalformedURLException gives 6; any other exception gives 1.
                    e.printStackTrace();

                    throw new StorageException(6);
                } catch (Exception e) {
                    e.printStackTrace();

                    throw new StorageException(1);
                }
            } else {
                try {
                    JcifsManager.Connection connection = JcifsManager.getInstance().getConnection(getAccount());

                    d0_2 parent = new d0_2((url + fileHeader.path + "/").replace('\\', '/'), connection.getContext());
                    for (d0_2 smbFile : parent.s()) {
                        final FileHeader header = new FileHeader();
                        header.storageType = StorageType.SMB.getId();
                        header.accountId = getAccount().id;
                        // Each child is closed once its header is built, whether or not the filter
                        // accepts it.
                        header.name = smbFile.getName().replace("/", "");
                        header.size = smbFile.getContentLengthLong();
                        header.directory = smbFile.o();
                        header.hidden = smbFile.getName().startsWith(".");
                        header.readable = smbFile.b();
                        header.writable = smbFile.c();
                        header.lastModified = smbFile.getLastModified();
                        // The account URL is replaced by "/" and then each "//" by "/", so the
                        // stored path starts from the share without the host.
                        header.path = smbFile.k().replace(url, "/").replace("//", "/");
                        // The uri from buildUri holds the account's credentials unless the account
                        // is anonymous; openInputStream on backend 1 uses that full string.
                        header.uri = buildUri(smbFile);
                        // "Vol.1.CBZ" gives the extension "cbz", a name without a dot gives null,
                        // and a name ending in "." gives an empty string.
                        header.extension = header.name.lastIndexOf(".") != -1 ? header.name.substring(header.name.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT) : null;

                        if (filter.accept(header)) files.add(header);
                        smbFile.close();
                    }
                    parent.close();

                    Collections.sort(files, new FileComparator(KuroReaderApp.getInstance().preferences.getSortMode(), KuroReaderApp.getInstance().preferences.getSortOrder(), KuroReaderApp.getInstance().preferences.getFoldersFirst()));
                    return files;
                } catch (hb.c_2 smbException) {
                    smbException.printStackTrace();

                    if (smbException.getMessage() != null) {
                        final String message = smbException.getMessage();

                        // The folder level adds checks that share-level listing lacks: the
                        // file-not-found message gives 7, the text "0x8000002D" (compared whole,
                        // ignoring case) gives 13, and a "Disconnecting during tree connect"
                        // prefix gives 4.
                        if ("Logon failure: unknown user name or bad password.".equalsIgnoreCase(message))
                            throw new StorageException(2);
                        else if ("The system cannot find the file specified.".equalsIgnoreCase(message))
                            throw new StorageException(7);
                        else if ("0x8000002D".equalsIgnoreCase(message))
                            throw new StorageException(13);
                        else if (message.startsWith("Access is denied."))
                            throw new StorageException(12);
                        else if (message.startsWith("Failed to connect") || message.startsWith("Disconnecting during tree connect"))
                            throw new StorageException(4);
                    }

                    if (smbException.getCause() != null && smbException.getCause().toString().startsWith("java.net.UnknownHostException:"))
                        throw new StorageException(4);

                    throw new StorageException(1);
                } catch (MalformedURLException e) {
                    e.printStackTrace();

                    throw new StorageException(6);
                } catch (Exception e) {
                    e.printStackTrace();

                    throw new StorageException(1);
                }
            }
        } else if (smbBackend == 2) {
            final ArrayList<FileHeader> files = new ArrayList<>();
            if (fileHeader == null) return files;

            // Backend 2 locations have no scheme: host "nas" gives "//nas".
            final String url = "//".concat(getAccount().host);
            if (fileHeader.path.equals("/")) {
                try {
                    SmbjManager.Connection connection = SmbjManager.getInstance().getConnection(getAccount());
                    // The share list comes from a transport opened on the session, and each
                    // entry's a call supplies the name; the same "$" rule drops names such as
                    // "ADMIN$".
                    wa.a_2 transport = wa.c_2.SRVSVC.b(connection.getSession());

                    for (ra.a_2 shareInfo : new qa.a_2(transport).a()) {
                        final FileHeader header = new FileHeader();
                        header.storageType = StorageType.SMB.getId();
                        header.accountId = getAccount().id;
                        header.name = shareInfo.a();
                        header.size = -1;
                        header.directory = true;
                        header.hidden = false;
                        header.readable = !header.name.endsWith("$");
                        header.writable = false;
                        header.lastModified = 0;
                        header.path = "/" + header.name;
                        header.iconRes = R.drawable.ic_network_outline;

                        if (header.readable) files.add(header);
                    }

                    Collections.sort(files, new FileComparator(KuroReaderApp.getInstance().preferences.getSortMode(), KuroReaderApp.getInstance().preferences.getSortOrder(), KuroReaderApp.getInstance().preferences.getFoldersFirst()));
                    return files;
                } catch (g9.c0_2 e) {
                    // map the status ordinal to an error code
                    switch (a9.a_2.f(e.a()).ordinal()) {
                        // The cases compare positions in the enum returned by a9.a_2.f, so
                        // reordering its constants changes which code each status gives. Ordinals
                        // 64 and 65 both give 4, and any unlisted ordinal gives 1.
                        case 8:
                            throw new StorageException(13);
                        case 16:
                            throw new StorageException(12);
                        case 27:
                            throw new StorageException(2);
                        case 64:
                        case 65:
                            throw new StorageException(4);
                        case 66:
                            throw new StorageException(7);
                        default:
                            throw new StorageException(1);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();

                    throw new StorageException(6);
                } catch (Exception e) {
                    // At the share level any other exception gives 4, while the folder branch
                    // below gives 1 for the same case.
                    throw new StorageException(4);
                }
            } else {
                try {
                    SmbjManager.Connection connection = SmbjManager.getInstance().getConnection(getAccount());
                    // With path "/Comics" this parses "//nas/Comics/"; its b() value selects what
                    // the session opens, and its a() value is what gets listed.
                    z9.c_2 smbPath = z9.c_2.d(url + fileHeader.path + "/");

                    e_2 share = (e_2) connection.getSession().b(smbPath.b());

                    for (d9.m_2 entry : share.l(smbPath.a())) {
                        long attributes = entry.d();

                        final FileHeader header = new FileHeader();
                        header.storageType = StorageType.SMB.getId();
                        header.accountId = getAccount().id;
                        header.name = entry.a().replace("/", "");
                        header.size = entry.c();
                        // Directory, hidden and read-only come from bits of the attribute value.
                        // Readable is always true on this backend, while backend 1 takes it from
                        // the b call.
                        header.directory = m9.b_2.a_2.b(attributes, b9.a_2.FILE_ATTRIBUTE_DIRECTORY);
                        header.hidden = m9.b_2.a_2.b(attributes, b9.a_2.FILE_ATTRIBUTE_HIDDEN);
                        header.readable = true;
                        header.writable = !m9.b_2.a_2.b(attributes, b9.a_2.FILE_ATTRIBUTE_READONLY);
                        header.lastModified = entry.b().a().getTime();
                        // "/Comics" plus "a.cbz" gives "/Comics/a.cbz"; a parent path ending in
                        // "/" would give a doubled slash.
                        header.path = fileHeader.path + "/" + header.name;
                        // Delete, rename and openInputStream read back only the host and path of
                        // this URI, so the credentials in it do not affect them; the username,
                        // password and entry name are encoded, not fileHeader.path.
                        header.uri = Uri.parse(String.format("smb://%s:%s@%s%s/%s", Uri.encode(getAccount().username), Uri.encode(getAccount().getPassword()), getAccount().host, fileHeader.path, Uri.encode(header.name)));
                        header.extension = header.name.lastIndexOf(".") != -1 ? header.name.substring(header.name.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT) : null;

                        // The "." and ".." entries get a header built but are never added,
                        // whatever the filter says.
                        if (!header.name.equals(".") && !header.name.equals("..") && filter.accept(header)) files.add(header);
                    }

                    Collections.sort(files, new FileComparator(KuroReaderApp.getInstance().preferences.getSortMode(), KuroReaderApp.getInstance().preferences.getSortOrder(), KuroReaderApp.getInstance().preferences.getFoldersFirst()));
                    return files;
                } catch (g9.c0_2 e) {
                    // map the status ordinal to an error code
                    switch (a9.a_2.f(e.a()).ordinal()) {
                        case 8:
                            throw new StorageException(13);
                        case 16:
                            throw new StorageException(12);
                        case 27:
                            throw new StorageException(2);
                        case 64:
                        case 65:
                            throw new StorageException(4);
                        case 66:
                            throw new StorageException(7);
                        default:
                            throw new StorageException(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new StorageException(1);
                }
            }
        }

        return null;
    }

    @Override
    public final boolean connect() throws StorageException {
        if (smbBackend == 1) {
            if (account == null) throw new StorageException(3);

            try {
                JcifsManager manager = JcifsManager.getInstance();
                manager.getConnection(account);

                return true;
            } catch (hb.c_2 smbException) {
                smbException.printStackTrace();

                if (smbException.getMessage() != null) {
                    final String message = smbException.getMessage();

                    // These checks give the same codes as in share-level listing on backend 1.
                    if ("Logon failure: unknown user name or bad password.".equalsIgnoreCase(message))
                        throw new StorageException(2);
                    else if (message.startsWith("Failed to connect"))
                        throw new StorageException(4);
                    else if (message.startsWith("Access is denied."))
                        throw new StorageException(12);
                }

                if (smbException.getCause() != null && smbException.getCause().toString().startsWith("java.net.UnknownHostException:"))
                    throw new StorageException(4);

                throw new StorageException(1);
            } catch (MalformedURLException e) {
                e.printStackTrace();

                throw new StorageException(6);
            } catch (Exception e) {
                e.printStackTrace();

                throw new StorageException(1);
            }
        } else if (smbBackend == 2) {
            if (account == null) throw new StorageException(3);

            try {
                SmbjManager manager = SmbjManager.getInstance();
                manager.getConnection(account);

                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();

                throw new StorageException(4);
            } catch (Exception e) {
                e.printStackTrace();

                throw new StorageException(4);
            }
        }

        return false;
    }

    @Override
    public final boolean rename(FileHeader fileHeader, String newPath, String newName) {
        // The access mask matters only on backend 2, where both handle opens request it.
        final z8.a_2 accessMask = z8.a_2.GENERIC_ALL;

        try {
            if (smbBackend == 1) {
                String url = "smb://" + account.host;
                JcifsManager.Connection connection = JcifsManager.getInstance().getConnection(account);

                try (final d0_2 source = new d0_2((url + fileHeader.path).replace('\\', '/'), connection.context);
                     final d0_2 target = new d0_2((url + newPath).replace('\\', '/'), connection.context)) {
                    source.x(target);
                }

                return true;
            } else {
                final SmbjManager.Connection connection = SmbjManager.getInstance().getConnection(account);

                final z9.c_2 smbPath = z9.c_2.d("//" + fileHeader.uri.getHost() + fileHeader.uri.getPath());

                e_2 share = (e_2) connection.getSession().b(smbPath.b);

                // Folders are opened with the o call and files with the p call, both using the
                // same mask and the r_2.A1 value.
                if (fileHeader.directory) {
                    try (final ha.b_2 d = share.o(smbPath.c, EnumSet.of(accessMask), r_2.A1)) {
                        // The last occurrence of fileHeader.name in d.z1.c, the entry's own name
                        // at its end, is replaced by newName, e.g. "Comics/a.cbz" with "a.cbz"
                        // renamed to "b.cbz" gives "Comics/b.cbz"; newPath is not used on this
                        // backend. The handle is closed afterwards.
                        v_2 r = new v_2(d.z1.c.substring(0, d.z1.c.lastIndexOf(fileHeader.name)) + newName);
                        ((e_2) d.x).s(d.y, r);
                    }
                } else {
                    try (final ha.b_2 d = share.p(smbPath.c, EnumSet.of(accessMask), r_2.A1)) {
                        // If fileHeader.name does not occur in d.z1.c, lastIndexOf gives -1 and
                        // substring throws, so the handle closes and the outer catch returns
                        // false.
                        v_2 r = new v_2(d.z1.c.substring(0, d.z1.c.lastIndexOf(fileHeader.name)) + newName);
                        ((e_2) d.x).s(d.y, r);
                    }
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    //region Utils
    public final FileSystem.Account findByName(String name) {
        // Compares name with each account's host, ignoring case, and returns the first match in
        // getAccounts order, or null when none matches.
        for (FileSystem.Account candidate : getAccounts()) {
            if (candidate.host.equalsIgnoreCase(name)) return candidate;
        }

        return null;
    }

    public final FileSystem.Account findByNameAndHost(String name, String host) {
        // A null host falls back to matching on name alone.
        if (host == null) return findByName(name);

        for (final FileSystem.Account candidate : getAccounts()) {
            // The host argument is cut at its first ":" and the part before it must equal the
            // username exactly, so "alice:x" matches the username "alice". An argument without ":"
            // makes substring throw.
            if (candidate.host.equalsIgnoreCase(name) && candidate.username.equals(host.substring(0, host.indexOf(":")))) return candidate;
        }

        // When no account matches both, this returns the first host match, which may belong to
        // another username.
        return findByName(name);
    }

    public final Uri buildUri(d0_2 smbFile) {
        if (account.anonymous)
            return Uri.parse(smbFile.getURL().toString());
        else
            return Uri.parse(smbFile.getURL().toString().replace("smb://", String.format("smb://%s:%s@", Uri.encode(account.username), Uri.encode(account.getPassword())))); // replace(smb://, smb://username:password@), both encoded
    }
    //endregion

    public final InputStream openInputStream(android.net.Uri uri, boolean z) throws IOException, StorageException {
        // The connection lookup and the open run under this instance's lock, so parallel calls on
        // one file system open streams one at a time; reading from the returned stream happens
        // after the lock is released.
        if (smbBackend == 1) {
            synchronized (this) {
                JcifsManager.Connection connection = JcifsManager.getInstance().getConnection(account);
                // Backend 1 takes the whole uri string, credentials included, as the URL, with
                // backslashes turned into "/".
                return connection.openInputStream(new d0_2(uri.toString().replace('\\', '/'), connection.context), z);
            }
        } else {
            synchronized (this) {
                final SmbjManager.Connection connection = SmbjManager.getInstance().getConnection(account);
                // Backend 2 keeps only the host and path, as delete does. The handle is opened
                // with read access and read sharing, so other readers can open the same file at
                // the same time.
                z9.c_2 smbPath = z9.c_2.d("//" + uri.getHost() + uri.getPath());

                e_2 share = (e_2) connection.getSession().b(smbPath.b);

                return connection.openInputStream(share.p(smbPath.c, EnumSet.of(z8.a_2.GENERIC_READ), EnumSet.of(r_2.FILE_SHARE_READ)), z);
            }
        }
    }
}
