package com.dranoto.slowmo.gl;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * One step of the frame pipeline. A frame goes through this step, then through the next one.
 */
public abstract class RenderStep {
    private RenderStep next;

    public void setNext(RenderStep next) {
        this.next = next;
    }

    protected abstract Bitmap apply(Bitmap frame);

    public Bitmap process(Bitmap frame) {
        Bitmap result = apply(frame);
        return next != null ? next.process(result) : result;
    }

    public static class PassThroughStep extends RenderStep {
        @Override
        protected Bitmap apply(Bitmap frame) {
            return frame;
        }
    }

    /**
     * Turns the frame clockwise, as a video's rotation metadata asks for display.
     */
    public static class RotationStep extends RenderStep {
        public enum Rotation {
            ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

            final int degrees;

            Rotation(int degrees) {
                this.degrees = degrees;
            }
        }

        private final Rotation rotation;

        public RotationStep(Rotation rotation) {
            this.rotation = rotation;
        }

        @Override
        protected Bitmap apply(Bitmap frame) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation.degrees);
            return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        }
    }
}
