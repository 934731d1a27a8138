package app.media;

/**
 * Overrides both getters to sign-extend, so inherited conversions treat (-1, 2) as -0.5.
 */
public final class SignedRational extends Rational
{
	public SignedRational(int numerator, int denominator)
	{
		super(numerator, denominator);
	}

	@Override public long getDenominator()
	{
		return denominator;
	}

	@Override public long getNumerator()
	{
		return numerator;
	}
}
