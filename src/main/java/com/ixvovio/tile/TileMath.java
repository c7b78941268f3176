/*
 * Integer fixed-point maths for 2D vectors held as two-element int arrays, with 10 fractional bits
 * so that 1024 stands for 1.0, as the shifts by 10 in scale, divide and dot show. The square root
 * combines a byte lookup table with Newton steps, and it feeds length, normalize (through length)
 * and solveRoots. Each vector method writes into a caller-supplied output array and computes each
 * component only from the same component of its inputs.
 */
package com.ixvovio.tile;

/** Fixed point maths functions. Integer only. */
public final class TileMath
{
    // unsigned byte table, 90 entries
    static final byte[] COS_TABLE = {
        0
        ,4
        ,8
        ,13
        ,17
        ,22
        ,26
        ,31
        ,35
        ,40
        ,44
        ,48
        ,53
        ,57
        ,61
        ,66
        ,70
        ,74
        ,79
        ,83
        ,87
        ,91
        ,95
        ,100
        ,104
        ,108
        ,112
        ,116
        ,120
        ,124
        ,(byte)-128
        ,(byte)-125
        ,(byte)-121
        ,(byte)-117
        ,(byte)-113
        ,(byte)-110
        ,(byte)-106
        ,(byte)-102
        ,(byte)-99
        ,(byte)-95
        ,(byte)-92
        ,(byte)-89
        ,(byte)-85
        ,(byte)-82
        ,(byte)-79
        ,(byte)-75
        ,(byte)-72
        ,(byte)-69
        ,(byte)-66
        ,(byte)-63
        ,(byte)-60
        ,(byte)-58
        ,(byte)-55
        ,(byte)-52
        ,(byte)-49
        ,(byte)-47
        ,(byte)-44
        ,(byte)-42
        ,(byte)-39
        ,(byte)-37
        ,(byte)-35
        ,(byte)-33
        ,(byte)-30
        ,(byte)-28
        ,(byte)-26
        ,(byte)-24
        ,(byte)-23
        ,(byte)-21
        ,(byte)-19
        ,(byte)-18
        ,(byte)-16
        ,(byte)-14
        ,(byte)-13
        ,(byte)-12
        ,(byte)-10
        ,(byte)-9
        ,(byte)-8
        ,(byte)-7
        ,(byte)-6
        ,(byte)-5
        ,(byte)-4
        ,(byte)-4
        ,(byte)-3
        ,(byte)-2
        ,(byte)-2
        ,(byte)-1
        ,(byte)-1
        ,(byte)-1
        ,(byte)-1
        ,(byte)-1
    };

    /** Maps an index from 0 to 50 onto 0 to 90. */
    public final static int CURVE_TABLE[] = {
        0,1,2,3,4,5,6,8,9,10,
        11,12,13,15,16,17,18,19,21,22,
        23,24,26,27,28,30,31,32,34,35,
        36,38,39,41,42,44,46,47,49,51,
        53,55,57,59,61,64,66,70,73,78,
        90,
    };

	/**
	 * Holds 91 entries that fall from 180 at index 0 to 0 at index 90.
	 */
	public final static int RATE_TABLE[] = {
		180, 167, 162, 158, 155, 152, 150, 147, 145, 143, 
		141, 139, 137, 135, 133, 131, 130, 128, 126, 125, 
		123, 122, 120, 119, 117, 116, 114, 113, 112, 110, 
		109, 108, 106, 105, 104, 102, 101, 100, 98, 97, 
		96, 95, 93, 92, 91, 89, 88, 87, 86, 84, 
		83, 82, 81, 79, 78, 77, 75, 74, 73, 71, 
		70, 69, 67, 66, 65, 63, 62, 60, 59, 57, 
		56, 54, 53, 51, 49, 48, 46, 44, 42, 40, 
		38, 36, 34, 32, 29, 27, 24, 21, 17, 12, 
		0
	};

    // lookup table for sqrt(), stored as unsigned bytes
    static final byte[] SQRT_TABLE =
    {
        0,16,22,27,32,35,39,42,45,48,50,53,55,57,59,61,
        64,65,67,69,71,73,75,76,78,80,81,83,84,86,87,89,
        90,91,93,94,96,97,98,99,101,102,103,104,106,107,108,109,
        110,112,113,114,115,116,117,118,119,120,121,122,123,124,125,126,
        -128,-128,-127,-126,-125,-124,-123,-122,-121,-120,-119,-118,-117,-116,-115,-114,
        -113,-112,-112,-111,-110,-109,-108,-107,-106,-106,-105,-104,-103,-102,-101,-101,
        -100,-99,-98,-97,-96,-96,-95,-94,-93,-93,-92,-91,-90,-89,-89,-88,
        -87,-86,-86,-85,-84,-83,-83,-82,-81,-80,-80,-79,-78,-78,-77,-76,
        -75,-75,-74,-73,-73,-72,-71,-71,-70,-69,-69,-68,-67,-67,-66,-65,
        -64,-64,-63,-63,-62,-61,-61,-60,-59,-59,-58,-57,-57,-56,-55,-55,
        -54,-53,-53,-52,-52,-51,-50,-50,-49,-48,-48,-47,-47,-46,-45,-45,
        -44,-44,-43,-42,-42,-41,-41,-40,-39,-39,-38,-38,-37,-37,-36,-35,
        -35,-34,-34,-33,-32,-32,-31,-31,-30,-30,-29,-29,-28,-27,-27,-26,
        -26,-25,-25,-24,-24,-23,-22,-22,-21,-21,-20,-20,-19,-19,-18,-18,
        -17,-16,-16,-15,-15,-14,-14,-13,-13,-12,-12,-11,-11,-10,-10,-9,
        -9,-8,-8,-7,-7,-6,-6,-5,-5,-4,-4,-3,-3,-2,-2,-1,
    };

    private static final int scratchA[] = new int[2];
    private static final int scratchB[] = new int[2];
    private static final int scratchC[] = new int[2];
    
    /**
    Integer square root from a lookup table, refined with Newton steps for large inputs.
    @param a Value to root, must not be negative.
    @return Integer square root of the input.
    */
    public static final int sqrt( int a )
    {
        int sqrt;
        boolean done = false;
        boolean approx = false;
    
        // Each branch shifts a right by an even count 2k so the table index lands between 64 and
        // 255, then shifts the unsigned entry by k minus 4, which matches the plain >>4 used for
        // inputs below 256. Example: a = 70000 is below 262144, so the index is 70000>>10 = 68 and
        // the entry is shifted left by 1.
        if ( a >= 65536 ) {
            if ( a >= 16777216 ) {
                if ( a >= 268435456 ) {
                    if ( a >= 1073741824 ) {
                        sqrt = unsigned( SQRT_TABLE[a >> 24] ) << 8;
                    } else {
                        sqrt = unsigned( SQRT_TABLE[a >> 22] ) << 7;
                    }
                } else if ( a >= 67108864 ) {
                    sqrt = unsigned( SQRT_TABLE[a >> 20] ) << 6;
                } else {
                    sqrt = unsigned( SQRT_TABLE[a >> 18] ) << 5;
                }
            } else {
                if ( a >= 1048576 ) {
                    if ( a >= 4194304 ) {
                        sqrt = unsigned( SQRT_TABLE[a >> 16] ) << 4;
                    } else {
                        sqrt = unsigned( SQRT_TABLE[a >> 14] ) << 3;
                    }
                } else if ( a >= 262144 ) {
                    sqrt = unsigned( SQRT_TABLE[a >> 12] ) << 2;
                } else {
                    sqrt = unsigned( SQRT_TABLE[a >> 10] ) << 1;
                }
                // Inputs from 65536 up to 16777215 take one Newton step below; larger inputs leave
                // approx false and take two.
                approx = true;
            }
        } else {
            // Below 256 the unsigned table entry shifted right by 4 is returned at once, skipping
            // the overshoot check at the end.
            if( a < 256 ) {
                return unsigned( SQRT_TABLE[a] ) >> 4;
            }
            // For 256 up to 65535 the estimate is the shifted table entry plus one, and no Newton
            // step runs; the check at the end lowers it by one when its square exceeds a.
            if ( a >= 4096 ) {
                if ( a >= 16384 ) {
                    sqrt = 1 + (unsigned( SQRT_TABLE[a >> 8] ) >> 0);
                } else {
                    sqrt = 1 + (unsigned( SQRT_TABLE[a >> 6] ) >> 1);
                }
            } else if ( a >= 1024 ) {
                sqrt = 1 + (unsigned( SQRT_TABLE[a >> 4] ) >> 2);
            } else {
                sqrt = 1 + (unsigned( SQRT_TABLE[a >> 2] ) >> 3);
            }
            done = true;
        }
        if ( !done ) {
            if ( approx ) { // 1 iteration of newton method
                // A Newton step averages the guess with a divided by the guess, and the extra 1
                // makes the halving round up rather than down.
                sqrt = ((sqrt + 1 + a / sqrt) >> 1);        
            } else { // 2 iterations of newton method
                sqrt = ((sqrt + 1 + a / sqrt) >> 1);
                sqrt = ((sqrt + 1 + a / sqrt) >> 1);
            }
        }

        // correct an overshoot of one
        if( sqrt * sqrt > a ) 
            sqrt--;
        
        return sqrt;
    }

    /**
    Solve roots using the standard quadratic formula. Runs one integer square root. The
    inputs are fixed point values, as are the outputs.
    @param r Output array. Size must be >= 2.
    @param a Coefficient of x^2.
    @param b Coefficient of x.
    @param c Constant offset.
    @return true if solved without complex number roots, false if complex numbers
    required.
    */
    public static final boolean solveRoots( int[] r, int a, int b, int c )
    {
        boolean solved = false;
        // Each coefficient is shifted right by 5 before multiplying to keep the products smaller,
        // so discr is the true discriminant divided by 1024, and its root shifted left by 5 equals
        // the root of the true discriminant. Example: x^2 - 3x + 2 as a = 1024, b = -3072, c =
        // 2048 gives discr = 96*96 - 4*32*64 = 1024, whose root 32 becomes 1024.
        int discr = (b >> 5) * (b >> 5) - (((a >> 5) * (c >> 5)) << 2);    
        if ( discr >= 0 ) {
            solved = true;
            int sqrt = sqrt( discr ) << 5;
            // The numerator is shifted left by 10 before dividing by 2a so the quotient stays in
            // fixed point; in the example r[0] = (4096<<10)/2048 = 2048 and r[1] = (2048<<10)/2048
            // = 1024, that is 2.0 and 1.0. A zero a makes the divisor zero, and the division
            // throws ArithmeticException.
            r[0] = ((-b + sqrt) << 10) / (a << 1);
            r[1] = ((-b - sqrt) << 10) / (a << 1);
        }
        return solved;
    }
    
    public static final void zero( int[] v )
    {
        v[1] = 0;
        v[0] = 0;
    }
    
    public static final void set( int[] v, int x, int y )
    {
        v[0] = x;
        v[1] = y;
    }
    
    /**
     * The destination is the first argument: b is copied into a.
     */
    public static final void copy( int[] a, int[] b )
    {
        a[0] = b[0];
        a[1] = b[1];
    }

    public static final void add( int[] v, int[] a, int[] b )
    {
        v[0] = a[0] + b[0];
        v[1] = a[1] + b[1];
    }

    public static final void subtract( int[] v, int[] a, int[] b )
    {
        v[0] = a[0] - b[0];
        v[1] = a[1] - b[1];
    }

    /**
     * s is a fixed-point factor, so s = 512 halves each component.
     */
    public static final void scale( int[] v, int[] a, int s )
    {
        v[0] = (a[0] * s) >> 10;
        v[1] = (a[1] * s) >> 10;
    }

    /**
     * Components are shifted left by 10 before dividing so the quotient keeps 10 fractional bits;
     * a[0] = 1024 with s = 2048 gives 512. A zero s throws ArithmeticException.
     */
    public static final void divide( int[] v, int[] a, int s )
    {
        v[0] = (a[0] << 10) / s;
        v[1] = (a[1] << 10) / s;
    }
    
    /**
     * Divides the vector by its own length, which makes the result about 1024 long; a zero-length
     * vector gives a zero output instead of dividing by zero.
     */
    public static final void normalize( int[] o, int[] i )
    {
        int len = length( i );
        if ( len != 0 )
            divide( o, i, len );
        else {
            o[1] = 0;
            o[0] = 0;
        }
    }
    
    public static final int length( int[] a )
    {
        // Components are shifted right by 5 before squaring to keep the sum smaller, and the root
        // is shifted back left by 5, so the low 5 bits of each component are lost. Example: (3072,
        // 4096) becomes (96, 128), the sum is 25600, its root 160 gives 5120, that is 5.0.
        int x = a[0] >> 5;    
        int y = a[1] >> 5;
        return sqrt( x * x + y * y ) << 5;        
    }

    public static final int dot( int[] a, int[] b )
    {
		// Each product is shifted back by 10 on its own, so both terms are fixed point before they
		// are added; (1024, 0) dotted with (512, 512) gives 512.
		return ((a[0] * b[0]) >> 10) + ((a[1] * b[1]) >> 10);
    }
    
    /** Returns the byte as an unsigned value from 0 to 255. */ 
    static final int unsigned( byte v ) { return ((v + 256) % 256); }
}
