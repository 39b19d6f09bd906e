/* Stand-in for zbar's native libiconv, which can't be had here: an empty shared object, so that
   CameraCodeActivity's System.loadLibrary("iconv") finds a library. Decoding is done in Java by the
   net.sourceforge.zbar stand-in (stubs/java), which hands it on to zxing core. */
