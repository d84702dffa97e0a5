/*
 * Interns media paths in a tree rooted at a hidden ROOT node, one node per segment, with one
 * static lock guarding all nodes. fromString walks or grows the tree from ROOT through getChild,
 * so equal strings reach the same node; split() and toString walk parent links back to ROOT. A
 * MediaObject binds itself through setObject when constructed, and clearObjects drops every
 * binding.
 */
package com.ralsalia.gallery3d.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A media path such as "/local/image/12". Paths are interned: one string gives one instance, so
 * paths are compared by reference. A segment in braces, as in "/filter/delete/{/local/all}", is
 * kept whole. Each path holds the media object made for it weakly.
 */
public class Path {
    private static final Object LOCK = new Object();
    /**
     * Its segment never appears in split or toString, which stop at ROOT.
     */
    private static final Path ROOT = new Path(null, "ROOT");

    private final Path parent;
    private final String segment;
    private WeakReference<MediaObject> object;
    private HashMap<String, Path> children;

    private Path(Path parent, String segment) {
        this.parent = parent;
        this.segment = segment;
    }

    public Path getChild(String segment) {
        synchronized (LOCK) {
            if (children == null) {
                children = new HashMap<String, Path>();
            }
            // Reusing an existing child keeps one node per segment, which makes reference
            // comparison valid.
            Path p = children.get(segment);
            if (p == null) {
                p = new Path(this, segment);
                children.put(segment, p);
            }
            return p;
        }
    }

    public Path getChild(int segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getChild(long segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getParent() {
        synchronized (LOCK) {
            return parent;
        }
    }

    void setObject(MediaObject object) {
        synchronized (LOCK) {
            // Held weakly: once the object is collected, getObject returns null.
            this.object = new WeakReference<MediaObject>(object);
        }
    }

    /**
     * Unbinds the objects of this path and of every path below it.
     */
    static void clearObjects() {
        synchronized (LOCK) {
            ROOT.clearTree();
        }
    }

    private void clearTree() {
        // Runs under LOCK taken by clearObjects; the nodes stay, so Path references keep their
        // identity.
        object = null;
        if (children != null) {
            for (Path child : children.values()) {
                child.clearTree();
            }
        }
    }

    public MediaObject getObject() {
        synchronized (LOCK) {
            return object == null ? null : object.get();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : split()) {
            sb.append('/');
            // Braces keep a segment containing '/' whole for split(String): "/local/all" under
            // "filter" prints as "/filter/{/local/all}".
            if (segment.indexOf('/') >= 0) {
                sb.append('{').append(segment).append('}');
            } else {
                sb.append(segment);
            }
        }
        return sb.toString();
    }

    public static Path fromString(String s) {
        synchronized (LOCK) {
            Path current = ROOT;
            for (String segment : split(s)) {
                current = current.getChild(segment);
            }
            return current;
        }
    }

    public String[] split() {
        synchronized (LOCK) {
            int n = 0;
            // The first pass sizes the array and the second fills it from the end, so segments
            // come out root first.
            for (Path p = this; p != ROOT; p = p.parent) {
                n++;
            }
            String[] segments = new String[n];
            int i = n - 1;
            for (Path p = this; p != ROOT; p = p.parent) {
                segments[i--] = p.segment;
            }
            return segments;
        }
    }

    /**
     * "/a/{/b/c}/d" gives "a", "/b/c" and "d".
     */
    public static String[] split(String s) {
        int n = s.length();
        // An empty string or one not starting with '/' throws.
        if (n == 0 || s.charAt(0) != '/') {
            throw new RuntimeException("malformed path:" + s);
        }
        ArrayList<String> segments = new ArrayList<String>();
        int i = 1;
        while (i < n) {
            int brace = 0;
            int j;
            // Scans to the next '/' outside braces; braces nest, so "{/a/{b}}" stays one segment.
            for (j = i; j < n; j++) {
                char c = s.charAt(j);
                if (c == '{') {
                    ++brace;
                } else if (c == '}') {
                    --brace;
                } else if (brace == 0 && c == '/') {
                    break;
                }
            }
            if (brace != 0) {
                throw new RuntimeException("unbalanced brace in path:" + s);
            }
            String segment = s.substring(i, j);
            // Only braces around the whole segment are stripped. A trailing '/' adds no empty
            // segment, but "//" does.
            if (segment.startsWith("{") && segment.endsWith("}")) {
                segment = segment.substring(1, segment.length() - 1);
            }
            segments.add(segment);
            i = j + 1;
        }
        return segments.toArray(new String[segments.size()]);
    }

    /**
     * The first segment, which names the source: "local" for "/local/image/12".
     */
    public String getPrefix() {
        synchronized (LOCK) {
            Path p = this;
            if (p == ROOT) {
                return "";
            }
            // Climbs to the node just below ROOT, which is the path itself when it has one
            // segment.
            while (p.parent != ROOT) {
                p = p.parent;
            }
            return p.segment;
        }
    }

    /**
     * The last segment: "12" for "/local/image/12".
     */
    public String getSuffix() {
        return segment;
    }
}
