package com.googlecode.mp4parser.authoring.b.a;

import com.a.a.a.z;
import com.a.a.e;
import com.googlecode.mp4parser.authoring.c;
import com.googlecode.mp4parser.authoring.d;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

public class a {


    /**
     * Builds one c from the channel: one d is added per z returned by a(z.class), in that order,
     * and none when no z is found.
     */
    public static c a(ReadableByteChannel channel) throws IOException {
        e file = new e(channel);
        c movie = new c();
        for (z trackBox : file.d().a(z.class)) {
            movie.a(new d(trackBox));
        }
        return movie;
    }


}
