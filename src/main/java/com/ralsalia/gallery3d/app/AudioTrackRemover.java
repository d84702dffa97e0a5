/*
 * Parses the MP4 at path with mp4parser and copies each track whose handler is not "soun" (sound)
 * into a new Movie, then builds a fresh file from it. Top-level boxes of the source outside
 * REBUILT_BOXES are written after the rebuilt file. The temporary file is then renamed over the
 * source, and an IOException is thrown if that rename fails.
 */
package com.ralsalia.gallery3d.app;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.ralsalia.gallery3d.util.VideoSaveInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

/**
 * Rewrites a saved MP4 video without its sound tracks.
 */
public class AudioTrackRemover {
    /**
     * Top-level boxes the rebuilt file makes itself; any other box of the source, such as a
     * slow-motion marker at its end, is carried over after them.
     */
    private static final List<String> REBUILT_BOXES = Arrays.asList("ftyp", "moov", "mdat", "free", "skip");

    public static void removeAudio(String path, VideoSaveInfo saveInfo) throws IOException {
        File source = new File(path);
        // The temporary file sits in the save directory under a dot-prefixed name, for example
        // ".clip.mp4.tmp" for clip.mp4.
        File target = new File(saveInfo.directory, "." + source.getName() + ".tmp");
        RandomAccessFile input = new RandomAccessFile(source, "r");
        try {
            IsoFile isoFile = new IsoFile(input.getChannel());
            Movie movie = new Movie();
            for (TrackBox trackBox : isoFile.getMovieBox().getBoxes(TrackBox.class)) {
                Mp4TrackImpl track = new Mp4TrackImpl(trackBox);
                // Video and any other non-sound tracks are kept; only handler type "soun" is
                // dropped.
                if (!"soun".equals(track.getHandler())) {
                    movie.addTrack(track);
                }
            }
            IsoFile output = new DefaultMp4Builder().build(movie);
            FileOutputStream out = new FileOutputStream(target);
            try {
                FileChannel channel = out.getChannel();
                output.getBox(channel);
                // Carries over trailing boxes the builder does not make, in their source order,
                // after the rebuilt ftyp, moov and mdat.
                for (Box box : isoFile.getBoxes()) {
                    if (!REBUILT_BOXES.contains(box.getType())) {
                        box.getBox(channel);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            // The source stays open until the output is written, because the kept tracks' samples
            // and the copied boxes are read from its channel.
            input.close();
        }
        // On failure the temporary copy is deleted and the source is left as it was.
        if (!target.renameTo(source)) {
            target.delete();
            throw new IOException("cannot replace " + path);
        }
    }
}
