// Host stand-in part: finds a class by its simple name under a package folder of the class path
// (directories and jars), as the platform finds services registered by name.
package host;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ClassFinder {
    private ClassFinder() {
    }

    /** The class named simpleName in the package folder (e.g. "kd/hr/hrcs") or below it, or null. */
    public static Class<?> find(String packageFolder, String simpleName) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources(packageFolder);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                String found = null;
                if ("file".equals(root.getProtocol())) {
                    found = inDirectory(new File(URLDecoder.decode(root.getPath(), StandardCharsets.UTF_8.name())), packageFolder, simpleName);
                } else if ("jar".equals(root.getProtocol())) {
                    found = inJar(((JarURLConnection) root.openConnection()).getJarFile(), packageFolder, simpleName);
                }
                if (found != null) {
                    return Class.forName(found, true, loader);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot search " + packageFolder + " for " + simpleName, e);
        }
        return null;
    }

    private static String inDirectory(File dir, String path, String simpleName) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                String found = inDirectory(file, path + "/" + file.getName(), simpleName);
                if (found != null) {
                    return found;
                }
            } else if (file.getName().equals(simpleName + ".class")) {
                return (path + "/" + simpleName).replace('/', '.');
            }
        }
        return null;
    }

    private static String inJar(JarFile jar, String packageFolder, String simpleName) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (name.startsWith(packageFolder + "/") && name.endsWith("/" + simpleName + ".class")) {
                return name.substring(0, name.length() - ".class".length()).replace('/', '.');
            }
        }
        return null;
    }
}
