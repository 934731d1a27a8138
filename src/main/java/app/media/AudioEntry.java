/*
 * Holds the fields of one audio stream. setTrackNumber splits a track string into two short-valued
 * keys. appendFields adds the frequency and channel keys to the inherited text form.
 * replaceCoverArt swaps the picture under key 1008 unless the new one is a shorter embedded slice.
 */
package app.media;

public final class AudioEntry extends MediaEntry {

    public AudioEntry(int capacity) {
        super(capacity);
    }

    public final void setTrackNumber(String str) {

        if(str != null) {

            str = str.trim();

            String[] pair;

            // A slash splits only when it comes after the first character: "3/12" gives two parts,
            // while "/12" stays whole, fails to parse and sets nothing.
            if(str.indexOf('/') > 0) {
                pair = str.split("/");
            }
            else {
                pair = new String[]{str};
            }

            if(pair[0].trim().length() > 0) {
                try {
                    // Parts keep their inner spaces, so in "3 / 12" both "3 " and " 12" fail to
                    // parse. Numbers above 32767 fail the same way and are dropped.
                    put((short) 1024, Short.parseShort(pair[0]));
                }
                catch (NumberFormatException e) {
                    // not a number: the track is left out
                }
            }

            if(pair.length > 1 ) {
                if(pair[1].trim().length() > 0) {
                    try {
                        put((short) 787, Short.parseShort(pair[1]));
                    }
                    catch (NumberFormatException e) {
                        // not a number: the count is left out
                    }
                }
            }
        }
    }

    @Override
    public final void appendFields(StringBuilder str) {

        super.appendFields(str);

        Integer freq = (Integer) get((short) 770);
        if(freq != null) {
            str.append(",freq=").append(freq);
        }

        Short chan = (Short) get((short) 769);
        if(chan != null) {
            str.append(",chan=").append(chan);
        }
    }

    public static boolean replaceCoverArt(AudioEntry target, OrientedElement newCoverArt) {

        ImageElement oldCoverArt = (ImageElement) target.get((short) 1008);

        // a shorter embedded picture does not replace a longer one
        if( oldCoverArt instanceof OffsetSource && newCoverArt instanceof OffsetSource &&
                ((OffsetSource) newCoverArt).length < ((OffsetSource) oldCoverArt).length) {
            return false;
        }

        // Without an earlier picture, or when either picture is not an OffsetSource, the new
        // picture always replaces it.
        target.put((short) 1008, newCoverArt);
        return true;
    }
}
