package com.googlecode.mp4parser.authoring.b.a;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

public class a {


    /**
     * Builds one Movie from the channel: one Mp4TrackImpl is added per TrackBox of the movie box,
     * in that order, and none when no TrackBox is found.
     */
    public static Movie a(ReadableByteChannel channel) throws IOException {
        IsoFile file = new IsoFile(channel);
        Movie movie = new Movie();
        for (TrackBox trackBox : file.getMovieBox().getBoxes(TrackBox.class)) {
            movie.addTrack(new Mp4TrackImpl(trackBox));
        }
        return movie;
    }


}
