/**
 * Fixed-point (20.12) arithmetic and table-based trigonometry.
 */
public final class FixedTrig {
    // sin(0..90 degrees) in 20.12 fixed point
    private static int[] sineTable;

    /**
     * Only static members; the private constructor blocks instances.
     */
    private FixedTrig() {
    }

    static {
        // 91 entries cover 0 to 90 degrees inclusive; index 0 stays 0.
        int[] table = new int[91];
        table[1] = 71;
        table[2] = 142;
        table[3] = 214;
        table[4] = 285;
        table[5] = 357;
        table[6] = 428;
        table[7] = 499;
        table[8] = 570;
        table[9] = 641;
        table[10] = 711;
        table[11] = 781;
        table[12] = 851;
        table[13] = 921;
        table[14] = 990;
        table[15] = 1060;
        table[16] = 1128;
        table[17] = 1197;
        table[18] = 1265;
        table[19] = 1333;
        table[20] = 1400;
        table[21] = 1468;
        table[22] = 1534;
        table[23] = 1600;
        table[24] = 1665;
        table[25] = 1730;
        table[26] = 1795;
        table[27] = 1859;
        table[28] = 1922;
        table[29] = 1985;
        table[30] = 2048;
        table[31] = 2109;
        table[32] = 2170;
        table[33] = 2230;
        table[34] = 2290;
        table[35] = 2349;
        table[36] = 2407;
        table[37] = 2464;
        table[38] = 2521;
        table[39] = 2577;
        table[40] = 2632;
        table[41] = 2686;
        table[42] = 2740;
        table[43] = 2793;
        table[44] = 2845;
        table[45] = 2896;
        table[46] = 2946;
        table[47] = 2995;
        table[48] = 3043;
        table[49] = 3091;
        table[50] = 3137;
        table[51] = 3183;
        table[52] = 3227;
        table[53] = 3271;
        table[54] = 3313;
        table[55] = 3355;
        table[56] = 3395;
        table[57] = 3434;
        table[58] = 3473;
        table[59] = 3510;
        table[60] = 3547;
        table[61] = 3582;
        table[62] = 3616;
        table[63] = 3649;
        table[64] = 3681;
        table[65] = 3712;
        table[66] = 3741;
        table[67] = 3770;
        table[68] = 3797;
        table[69] = 3823;
        table[70] = 3849;
        table[71] = 3872;
        table[72] = 3895;
        table[73] = 3917;
        table[74] = 3937;
        table[75] = 3956;
        table[76] = 3974;
        table[77] = 3991;
        table[78] = 4006;
        table[79] = 4020;
        table[80] = 4033;
        table[81] = 4045;
        table[82] = 4056;
        table[83] = 4065;
        table[84] = 4073;
        table[85] = 4080;
        table[86] = 4086;
        table[87] = 4090;
        table[88] = 4093;
        table[89] = 4095;
        table[90] = 4096;
        sineTable = table;
    }

    /**
     * Values outside -524288..524287 overflow the int.
     */
    public static int toFixed(int value) {
        return value << 12;
    }

    /**
     * Rounds half away from zero: 6144 (1.5) gives 2, -6144 gives -2.
     */
    public static int fromFixed(int value) {
        if(value >= 0) {
            value += 2048;
        } else {
            value -= 2048;
        }

        return value >> 12;
    }

    /**
     * 1.0 returns the dividend and a whole-number divisor divides by its integer part, e.g.
     * divide(4096, 8192) = 2048; otherwise magnitudes are divided and the sign restored, toggled
     * once per negative operand.
     */
    public static int divide(int dividend, int divisor) {
        if(divisor == 4096) {
            return dividend;
        } else if((divisor & 4095) == 0) {
            return dividend / (divisor >> 12);
        } else {
            int negative = 0;
            if(dividend < 0) {
                dividend = -dividend;
                negative = 1;
            }

            if(divisor < 0) {
                divisor = -divisor;
                if(negative != 0) {
                    negative = 0;
                } else {
                    negative = 1;
                }
            }

            // reduce precision for large values to avoid overflow
            int shift = 0;
            // Each larger threshold overrides the last, keeping the dividend shifted left by 12 -
            // shift inside an int.
            if(dividend > 413695) {
                shift = 3;
            }

            if(dividend > 4100095) {
                shift = 4;
            }

            if(dividend > 8257535) {
                shift = 6;
            }

            if(dividend > 32833535) {
                shift = 8;
            }

            if(dividend > 132120575) {
                shift = 10;
            }

            // Half of the dropped low bits is added to both operands so the shifts round instead
            // of truncating.
            if(shift > 0) {
                int rounding = 1 << shift - 1;
                dividend += rounding;
                divisor += rounding;
            }

            // Net scale stays 12 bits: with shift 0, divide(4096, 6144) = 16777216 / 6144 = 2730,
            // about 0.667.
            int quotient = (dividend << 12 - shift) / (divisor >> shift);
            if(negative != 0) {
                return -quotient;
            } else {
                return quotient;
            }
        }
    }

    /**
     * An operand with no fraction bits multiplies by its integer part directly, e.g.
     * multiply(40960, 4096) = 40960; otherwise magnitudes are multiplied and the sign applied
     * after.
     */
    public static int multiply(int left, int right) {
        if((left & 4095) == 0) {
            return (left >> 12) * right;
        } else if((right & 4095) == 0) {
            return left * (right >> 12);
        } else {
            int negative = 0;
            if(left < 0 && right > 0 || left > 0 && right < 0) {
                negative = 1;
            }

            if(left < 0) {
                left = -left;
            }

            if(right < 0) {
                right = -right;
            }

            // reduce precision for large values to avoid overflow
            int shift = 0;
            if(left > 413695 || right > 413695) {
                shift = 2;
            }

            if(left > 4100095 || right > 4100095) {
                shift = 4;
            }

            if(left > 41025535 || right > 41025535) {
                shift = 6;
            }

            if(shift > 0) {
                int rounding = 1 << shift - 1;
                left += rounding;
                right += rounding;
            }

            int fractionProduct;
            int result;
            // Sums integer times integer (shifted up 12), fraction times fraction (down 12) and
            // two cross terms whose factors are pre-shifted by shift and results shifted by 12 -
            // 2*shift. Since operands are magnitudes, a negative sum can only mean the int
            // wrapped. Example: 2048 times 12868 gives 0 + 290 + 0 + 6144 = 6434.
            if((result = ((result = (left >> 12) * (right >> 12) << 12) + ((fractionProduct = (left & 4095) * (right & 4095) >> 12) + (((left & -4096) >> shift) * ((right & 4095) >> shift) >> 12 - (shift << 1)))) + (((left & 4095) >> shift) * ((right & -4096) >> shift) >> 12 - (shift << 1))) < 0) {
                throw new ArithmeticException("Overflow");
            } else {
                if(negative != 0) {
                    result = -result;
                }

                return result;
            }
        }
    }

    // angle in fixed-point radians (25736 is a full turn)
    public static int sinAngle(int angle) {
        int tenths = 0;

        // Adds one full turn per iteration until non-negative.
        for(; angle < 0; angle += 25736) {
            ;
        }

        // Exactly 25736 is not reduced and is treated as 360 degrees.
        if(angle > 25736) {
            angle %= 25736;
        }

        // 714 is about ten times one degree (25736 / 360 is near 71.5), so 3217 gives 32170 / 714
        // = 45 degrees.
        int degrees = angle * 10 / 714;
        // Exact quarter turns skip tenths so they hit table entries; otherwise 3217 gives 321700 /
        // 714 - 450 = 0 tenths.
        if(angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 && angle != 25736) {
            tenths = angle * 100 / 714 - degrees * 10;
        }

        // Folds into 0..90 degrees via sin(180 - a) = sin a and sin(a + 180) = -sin a, in tenths:
        // 120.3 becomes 1800 - 1203 = 597, i.e. (59, 7).
        if(degrees <= 90) {
            return sinQuadrant(degrees, tenths);
        } else if(degrees <= 180) {
            return sinQuadrant((1800 - degrees * 10 - tenths) / 10, (1800 - degrees * 10 - tenths) % 10);
        } else if(degrees <= 270) {
            return -sinQuadrant(degrees - 180, tenths);
        } else {
            return -sinQuadrant((3600 - degrees * 10 - tenths) / 10, (3600 - degrees * 10 - tenths) % 10);
        }
    }

    // linear interpolation between whole degrees
    private static int sinQuadrant(int degrees, int tenths) {
        // The step is divided by 10 before multiplying, so 30.5 degrees gives 2048 + 61 / 10 * 5 =
        // 2078; tenths outside 1..9, or 90 degrees, return the entry itself.
        return tenths > 0 && tenths < 10 && degrees < 90 ? sineTable[degrees] + (sineTable[degrees + 1] - sineTable[degrees]) / 10 * tenths : sineTable[degrees];
    }

    public static int cosAngle(int angle) {
        // Adds 6435, one more than the quarter turn 6434, using cos a = sin(a + quarter turn).
        return sinAngle(angle + 6435);
    }

    public static int toRadians(int degrees) {
        // Degrees come in 20.12: 90 is 368640, divided by 180.0 gives 2048 (0.5), and times 12868
        // (half a turn) gives 6434.
        return multiply(divide(degrees, 180 << 12), 12868);
    }
}
