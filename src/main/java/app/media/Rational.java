package app.media;

/**
 * Holds a fraction whose two ints are read as unsigned 32-bit values through getNumerator and
 * getDenominator, which every conversion and toString use. A zero denominator converts to 0.
 */
public class Rational extends Number
{

	public final int numerator;
	public final int denominator;

	public Rational(int numerator, int denominator)
	{
		this.numerator = numerator;
		this.denominator = denominator;
	}

	public long getDenominator()
	{
		// An int of -1 reads as 4294967295.
		return denominator & 0xFFFFFFFFL;
	}

	public long getNumerator()
	{
		return numerator & 0xFFFFFFFFL;
	}

	public final double doubleValue()
	{
		final long denominator = getDenominator();
		if(denominator == 0L)
			return 0.0;
		return getNumerator() / (double) denominator;
	}

	public final float floatValue()
	{
		final long denominator = getDenominator();
		if(denominator == 0L)
			return 0.0F;
		return getNumerator() / (float) denominator;
	}

	public final int intValue()
	{
		return (int) longValue();
	}

	public final long longValue()
	{
		if(getDenominator() == 0L)
			return 0L;
		return getNumerator() / getDenominator();
	}

	public final String toString()
	{
		long nume = getNumerator();
		long deno = getDenominator();
		if(numerator == 0 || denominator == 0)
			return "0";
		if(deno == 1)
			return Long.toString(nume);
		if(nume == 1)
			return "1/" + deno;
		// Simplifies only when one value divides the other exactly: 2/4 prints 1/2 and 6/3 prints
		// 2, while 4/6 stays 4/6.
		if(deno % nume == 0)
			return "1/" + deno / nume;
		if(nume % deno == 0)
			return Long.toString(longValue());
		return "" + nume + '/' + deno;
	}
}
