// Stand-in for the user service's cache: the API users of conf/api-users.properties (read at each
// call) and the signed-in user of the current request.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class UserCacheUtil {

    /** One user line: "<apiKey>=<id>,<name>,<locale>,<probe ids joined by ; or *>,<interface group user>". */
    public record User(long id, String name, String locale, String probes, boolean intfGroup) {
    }

    private static final UserCacheUtil instance = new UserCacheUtil();
    public static final ThreadLocal<User> CURRENT = new ThreadLocal<>();

    public static UserCacheUtil getInstance() {
        return instance;
    }

    public Properties read() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.CONF_DIR + "api-users.properties")) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }

    /** The user of that API key, or null. */
    public User getUserByKey(String apiKey) {
        return apiKey == null ? null : parse(read().getProperty(apiKey));
    }

    /** The user whose id or name matches, or null. */
    public User find(Long id, String name) {
        Properties users = read();
        for (String key : users.stringPropertyNames()) {
            User u = parse(users.getProperty(key));
            if (u != null && (id != null ? u.id() == id : u.name().equals(name))) {
                return u;
            }
        }
        return null;
    }

    private static User parse(String line) {
        if (line == null || !line.contains(",")) {
            return null;
        }
        String[] f = line.split(",", 5);
        return new User(Long.parseLong(f[0].trim()), f[1].trim(), f[2].trim(), f[3].trim(), Boolean.parseBoolean(f[4].trim()));
    }
}
