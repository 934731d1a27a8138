package Y;

public final class d_2 implements T.i_2 {
   public final T.i_2 a;

   public d_2(T.i_2 delegate) {
      this.a = delegate;
   }

   @Override
   public final L3.c a() {
      return this.a.a();
   }

   @Override
   public final Object b(z3.p_2 transform, s3.c continuation) {
      // the transform is wrapped before it reaches the delegate
      c wrapped = new c(transform, null);
      return this.a.b(wrapped, continuation);
   }
}
