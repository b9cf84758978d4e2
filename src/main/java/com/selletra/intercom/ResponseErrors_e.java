package com.selletra.intercom;

/* ERROR CODES:
 0 success
 1010 account registration fails
 1011 logout fails
 1020 Could not get door codes
 1023 A PUSHKIT token was already sent
 -1 Server internal error. Normally you don't need to care about this errors, just a "please try later" warning normally is enough
 -2 Authentication failed
 */
enum ResponseErrors_e
{
  RESPONSE_ERR1000(1000),
  RESPONSE_ERR1001(1001),
  RESPONSE_ERR1002(1002),
  RESPONSE_ERR1003(1003),
  RESPONSE_ERR1004(1004),
  RESPONSE_ERR1005(1005),
  RESPONSE_ERR1010(1010),
  RESPONSE_ERR1011(1011),
  RESPONSE_ERR1020(1020),
  RESPONSE_ERR1021(1021),
  RESPONSE_ERR1022(1022),
  RESPONSE_ERR1023(1023),
  RESPONSE_ERR1024(1024),
  RESPONSE_ERR_0(0),
  RESPONSE_ERR_1(-1),
  RESPONSE_ERR_2(-2),
  /**
   * -10 must not match any server code, or errorWithMValue could not tell an unknown code from
   * that error.
   */
  RESPONSE_ERR_UNKNOWN(-10);  // Error genérico escogido por nosotros. Otro valor para el error gestionable.

  private int mValue;

  ResponseErrors_e(int value)
  {
    mValue=value;
  }

  final int val() {return mValue;}

  /**
   * Linear search over all constants. For example, 1023 gives RESPONSE_ERR1023, while any unlisted
   * code such as 42 gives RESPONSE_ERR_UNKNOWN.
   */
  public static ResponseErrors_e errorWithMValue(int value)
  {
    for ( int i=0; i < values().length; i++ )
      if (values()[i].val() == value ) {return (values()[i]);}
    return (RESPONSE_ERR_UNKNOWN);  // Éste es el error genérico escogido por nosotros. Otro valor para el error gestionable.
  }
}
