/*
 * The contract between the gaze flow and its UI. The controller calls init once with its Callback
 * and config, then showDotAtCorner for each dot and stopGaze when a check fails. The UI answers
 * with startDoingGaze when the dots may start, captureFaceFrame when a frame should be taken and
 * onOneGazeDone when a dot's countdown ends. GazeConfig is read from JSON and holds min/max pairs
 * that are drawn at random into the my* fields.
 */
package com.ralrevan.camera;

import androidx.annotation.NonNull;

import com.ralrevan.common.base.GsonBase;

import java.util.Random;

interface IGazeUiDelegate extends IFaceUiDelegate {
    /**
     * cornerIndex is the sequence value for the dot, currGaze its zero-based position and
     * totalGazes the sequence length.
     */
    void showDotAtCorner(int cornerIndex, int currGaze, int totalGazes);

    void init(@NonNull Callback callback, @NonNull GazeConfig config);

    void stopGaze();

    interface Callback {
        void startDoingGaze();

        void captureFaceFrame();

        void onOneGazeDone();
    }

    class GazeConfig extends GsonBase {
        /**
         * Each value with a Max twin is the lower bound of an inclusive range drawn by randomize.
         */
        Integer dots = 2;
        Integer dotsMax = 2;
        Integer ultraFrameInterval = 0;
        Integer waveTicks = 3;
        Integer waveTicksMax = 3;
        Integer waveTickInterval = 500;
        Integer waveTickIntervalMax = 500;
        Integer waveTickIntervalExt = 300;
        Integer waveDotMoveDuration = 300;
        Boolean waveEnhanced = false;
        /**
         * These four may be null; only a pair with both bounds set yields a duration in reset.
         */
        Integer flowerDuration, flowerDurationMax, loaderDuration, loaderDurationMax;

        /**
         * These initializers copy the defaults at construction; myTicks and myTickInterval change
         * only in reset.
         */
        int myDots = dots;
        int myTicks = waveTicks;
        int myTickInterval = waveTickInterval;
        /**
         * Corner numbers, one per dot; its length sets how many holders the controller creates.
         */
        int[] sequence;

        Integer myFlowerDuration, myLoaderDuration;

        void initWith(GazeConfig config) {
            // After update, myDots is drawn from dots..dotsMax; a sequence that is already present
            // keeps its own length regardless of myDots.
            this.update(config);
            myDots = randomize(dots, dotsMax);
            if (sequence == null) {
                sequence = getGazeSequence(myDots);
            }
        }

        /**
         * Called at each start of the dots, so the tick count and interval can differ per attempt.
         */
        void reset() {
            this.myTicks = randomize(waveTicks, waveTicksMax);
            this.myTickInterval = randomize(waveTickInterval, waveTickIntervalMax);
            if (flowerDuration != null && flowerDurationMax != null) {
                myFlowerDuration = randomize(flowerDuration, flowerDurationMax);
            }
            else {
                myFlowerDuration = null;
            }

            if (loaderDuration != null && loaderDurationMax != null) {
                myLoaderDuration = randomize(loaderDuration, loaderDurationMax);
            }
            else {
                myLoaderDuration = null;
            }
        }

        boolean isUltra() {
            // Any positive interval switches to sampling frames while a dot is shown.
            return ultraFrameInterval > 0;
        }

        /**
         * Bounds are inclusive: randomize(2, 4) calls nextInt(3), giving 0..2, then adds 2 for
         * 2..4. min must not exceed max.
         */
        private int randomize(int min, int max) {
            if (min == max) {
                return min;
            }

            Random random = new Random();
            return random.nextInt((max - min) + 1) + min;
        }

        /**
         * Picks a random sequence of corners without repeating the previous one; the last
         * pick is adjusted so that both halves of each axis have been visited.
         */
        static int[] getGazeSequence(int numPoints) {
            int i = 0;
            int[] result = new int[numPoints];

            Random random = new Random();
            int prev = -1;

            boolean bit0Clear = false;
            boolean bit0Set = false;
            boolean bit1Clear = false;
            boolean bit1Set = false;

            // Maps a pick to a corner number: picks 0, 1, 2, 3 give corners 0, 3, 1, 2.
            int[] cornerOfPick = new int[]{0, 3, 1, 2};

            while (i < numPoints) {

                int curr;

                // Repeats are rejected by pick, which maps one-to-one to corners.
                do {
                    curr = random.nextInt(4);
                } while (curr == prev);

                // Forces any unseen half of each bit into the last pick; with one point both bits
                // end up set, so the result is always pick 3, corner 2.
                if (i == numPoints - 1) {
                    if (!bit0Clear) {
                        curr = curr & 0x2;
                    }

                    if (!bit0Set) {
                        curr = curr | 0x1;
                    }

                    // Two dots only need to differ in bit 0; e.g. a first pick of 2 forces the
                    // second to have bit 0 set, so pick 1 or 3.
                    if (numPoints != 2) {
                        if (!bit1Clear) {
                            curr = curr & 0x1;
                        }

                        if (!bit1Set) {
                            curr = curr | 0x2;
                        }
                    }
                }

                // Records which halves have been seen so the last pick can fill the gaps.
                if ((curr & 0x1) == 1) {
                    bit0Set = true;
                } else {
                    bit0Clear = true;
                }

                if ((curr & 0x2) == 2) {
                    bit1Set = true;
                } else {
                    bit1Clear = true;
                }

                // The corner is stored, while prev keeps the pick for the repeat check.
                result[i] = cornerOfPick[curr];
                prev = curr;

                i++;
            }

            return result;
        }

    }
}
