/*
 * Fetches a binary record of resource version data from a server, keeps the parsed values for the
 * getters, and posts signed log messages. checkVersion sends device and session identifiers as
 * query parameters, reads the whole response into memory through openResource, and overwrites
 * fields entry by entry. A failure returns false but keeps the values parsed before it. sendLog
 * appends a hex digest of its query to a post and ignores the reply.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

public class ResourceVersionChecker {
    private String serverUrl = "";
    private String deviceId = "fphone";
    private String password = "YOUR_PASSWORD";
    private String versionName = "";
    private int versionCode = 0;
    private boolean enabled = false;
    private String platform = "android";
    private String[] resourceNames = new String[0];
    private int flags = 0;
    private String user = "YOUR_USER";

    /**
     * Returns the full response body in memory, or null when connecting or reading fails; once a
     * request is opened it is closed either way.
     */
    private InputStream openResource(String url) {
      ByteArrayInputStream stream = null;
        HttpRequest request = null;

        try {
            request = ScratchpadStore.openConnectionWithRetry(url);
        } catch (Exception e) {
        }

        if (request != null) {
            try {
            stream = new ByteArrayInputStream(ScratchpadStore.readResponseBody(request));
            } catch (Exception e) {
                stream = null;
            } finally {
                try {
                    request.close();
                } catch (Exception e) {
                }
            }
        }

      return stream;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public String getResourceName(int index) {
        // Holds no names until a type 5 entry is parsed, so any index fails before then.
        return this.resourceNames[index];
    }

    public boolean checkVersion(String baseUrl) {
        String url = baseUrl + "resource_version.php";
        url = url + "?user=" + this.user;
        url = url + "&pass=" + this.password;
        url = url + "&p=" + this.platform;
        url = url + "&a=" + Session.uniqueId;
        url = url + "&s=" + Session.deviceKey;
        // uid is empty on a smartphone and a fixed string otherwise.
        url = url + "&uid=" + (Platform.isSmartphone() ? "" : "NULLGWDOCOMO");
        url = url + "&version=" + Platform.getVersion();
        url = url + "&aplip=" + this.deviceId;
        // If openResource returned null, the first read throws and the catch yields false.
        DataInputStream in = new DataInputStream(openResource(url));
        boolean result = false;

        try {
            // The body is a count, then for each entry an ignored int, a type int, a type-specific
            // value and filler bytes ending in 0xFF.
            int entryCount = in.readInt();

            for(int i = 0; i < entryCount; ++i) {
                in.readInt();
                int type = in.readInt();
                if (type == 1) {
                    // Lengths are signed shorts; a negative one makes the array allocation throw,
                    // which ends the check with false.
                    int length = in.readShort();
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    // Bytes become text in the platform default charset.
                    this.versionName = new String(bytes);
                } else if (type == 2) {
                    this.versionCode = in.readInt();
                } else if (type == 3) {
                    // no value is read for this entry type
                } else if (type == 4) {
                    this.enabled = in.readBoolean();
                } else if (type == 5) {
                    int nameCount = in.readInt();
                    if (nameCount < 0) {
                        nameCount = 0;
                    }

                    // every name carries at least its two-byte length
                    if (nameCount > in.available() / 2) {
                        throw new EOFException();
                    }

                    this.resourceNames = new String[nameCount];

                    for(int j = 0; j < this.resourceNames.length; ++j) {
                        int length = in.readShort();
                        byte[] bytes = new byte[length];
                        in.readFully(bytes);
                        this.resourceNames[j] = new String(bytes);
                    }
                } else if (type == 6) {
                    this.flags = in.readInt();
                }

                // skip to the entry terminator
                while(in.readByte() != -1) {
                }
            }

            // True only when every entry and its terminator were read.
            result = true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

        }

     return result;
    }

    public boolean sendLog(String message, String tag) {
        // The query lists platform, session id, version, device id, tag and message, joined
        // without URL encoding.
        String query = "";
        query = query + "p=" + this.platform;
        query = query + "&a=" + Session.uniqueId;
        query = query + "&uid=" + (Platform.isSmartphone() ? "" : "NULLGWDOCOMO");
        query = query + "&version=" + Platform.getVersion();
        query = query + "&aplip=" + this.deviceId;
        query = query + "&tag=" + tag;
        query = query + "&msg=" + message;

        try {
            String unsigned = query;

            // the key only goes into the hash, it is not sent
            byte[] hash = (unsigned + "&key=" + "YOUR_SIGNING_KEY").getBytes(AssetReader.CHARSET);
            hash = Geometry.digest(hash, 0, hash.length);
            // The digest covers the query plus the key, and its hex form is appended as the md5
            // parameter.
            query = unsigned + "&md5=" + ArrayUtil.toHexString(hash, 0, hash.length);
            DataInputStream in = null;

            // Posts the query bytes; the response stream is only opened and closed, never read.
            try {
                in = new DataInputStream(PacketUtil.fetchWithRetry(1, this.serverUrl + "logget.php", query.getBytes(AssetReader.CHARSET)));
            } catch (Exception e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }

            }
        } catch (Exception e) {
        }

      // Always true, whether or not the signing or the post succeeded.
      return true;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getResourceCount() {
        return this.resourceNames.length;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public int getFlags() {
        return this.flags;
    }
}
