/*
 * Pseudo-random generator built on the RC4 keystream: the constructor runs the key schedule over
 * sbox, and nextInt packs four keystream bytes.
 */
package chess;

public final class Rc4Random 
{
    private int[] sbox = new int[256];
    private int i = 0;
    private int j = 0;

    private void swap(int first, int second) 
    {
        int temp = this.sbox[first];
        this.sbox[first] = this.sbox[second];
        this.sbox[second] = temp;
    }

    public Rc4Random(byte[] key) 
    {
        for(int n = 0; n < 256; ++n) 
        {
            this.sbox[n] = n;
        }

        int k = 0;

        int n;
        for(n = 0; n < 256; ++n) 
        {
            // Precedence makes this (k + sbox[n] + key byte) & 255, which also folds negative key
            // bytes into 0..255.
            k = k + this.sbox[n] + key[n % key.length] & 255;
            this.swap(n, k);
        }

    }

    private int nextByte() 
    {
        this.i = this.i + 1 & 255;
        this.j = this.j + this.sbox[this.i] & 255;
        this.swap(this.i, this.j);
        int t = this.sbox[this.i] + this.sbox[this.j] & 255;
        return this.sbox[t];
    }

    public final int nextInt() 
    {
        // The first byte is the lowest, so the fourth byte's top bit sets the sign.
        return this.nextByte() + (this.nextByte() << 8) + (this.nextByte() << 16) + (this.nextByte() << 24);
    }
}
