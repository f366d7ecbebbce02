package com.syviria.tp.device;

public enum DurationUnit 
{
	  NANOSECONDS
	  {
	    @Override
		public long toNanos(long d) { return d; }
	    @Override
		public long toMicros(long d) { return d / (NANOS_PER_MICRO / NANOS_PER_NANO); }
	    @Override
		public long toMillis(long d) { return d / (NANOS_PER_MILLI / NANOS_PER_NANO); }
	    @Override
		public long toSeconds(long d) { return d / (NANOS_PER_SECOND / NANOS_PER_NANO); }
	    @Override
		public long toMinutes(long d) { return d / (NANOS_PER_MINUTE / NANOS_PER_NANO); }
	    @Override
		public long toHours(long d) { return d / (NANOS_PER_HOUR / NANOS_PER_NANO); }
	    @Override
		public long toDays(long d) { return d / (NANOS_PER_DAY / NANOS_PER_NANO); }
	    @Override
		public long convert(long d, DurationUnit u) { return u.toNanos(d); }
	    @Override
		int excessNanos(long d, long m) { return (int)(d - (m*NANOS_PER_MILLI)); }
	  },

	  MICROSECONDS
	  {
	    @Override
		public long toNanos(long d) { return scale(d, NANOS_PER_MICRO/NANOS_PER_NANO, MAX_NANOS/(NANOS_PER_MICRO/NANOS_PER_NANO)); }
	    @Override
		public long toMicros(long d) { return d; }
	    @Override
		public long toMillis(long d) { return d / (NANOS_PER_MILLI/NANOS_PER_MICRO); }
	    @Override
		public long toSeconds(long d) { return d / (NANOS_PER_SECOND/NANOS_PER_MICRO); }
	    @Override
		public long toMinutes(long d) { return d / (NANOS_PER_MINUTE/NANOS_PER_MICRO); }
	    @Override
		public long toHours(long d) { return d / (NANOS_PER_HOUR/NANOS_PER_MICRO); }
	    @Override
		public long toDays(long d) { return d / (NANOS_PER_DAY/NANOS_PER_MICRO); }
	    @Override
		public long convert(long d, DurationUnit u) { return u.toMicros(d); }
	    @Override
		int excessNanos(long d, long m) { return (int)((d*NANOS_PER_MICRO) - (m*NANOS_PER_MILLI)); }
	  },

	  MILLISECONDS
	  {
	    @Override
		public long toNanos(long d) { return scale(d, NANOS_PER_MILLI/NANOS_PER_NANO, MAX_NANOS/(NANOS_PER_MILLI/NANOS_PER_NANO)); }
	    @Override
		public long toMicros(long d) { return scale(d, NANOS_PER_MILLI/NANOS_PER_MICRO, MAX_NANOS/(NANOS_PER_MILLI/NANOS_PER_MICRO)); }
	    @Override
		public long toMillis(long d) { return d; }
	    @Override
		public long toSeconds(long d) { return d / (NANOS_PER_SECOND/NANOS_PER_MILLI); }
	    @Override
		public long toMinutes(long d) { return d / (NANOS_PER_MINUTE/NANOS_PER_MILLI); }
	    @Override
		public long toHours(long d) { return d / (NANOS_PER_HOUR/NANOS_PER_MILLI); }
	    @Override
		public long toDays(long d) { return d / (NANOS_PER_DAY/NANOS_PER_MILLI); }
	    @Override
		public long convert(long d, DurationUnit u) { return u.toMillis(d); }
	    @Override
		int excessNanos(long d, long m) { return 0; }
	  },

	  SECONDS
	  {
	    @Override
		public long toNanos(long d) { return scale(d, NANOS_PER_SECOND/NANOS_PER_NANO, MAX_NANOS/(NANOS_PER_SECOND/NANOS_PER_NANO)); }
	    @Override
		public long toMicros(long d) { return scale(d, NANOS_PER_SECOND/NANOS_PER_MICRO, MAX_NANOS/(NANOS_PER_SECOND/NANOS_PER_MICRO)); }
	    @Override
		public long toMillis(long d) { return scale(d, NANOS_PER_SECOND/NANOS_PER_MILLI, MAX_NANOS/(NANOS_PER_SECOND/NANOS_PER_MILLI)); }
	    @Override
		public long toSeconds(long d) { return d; }
	    @Override
		public long toMinutes(long d) { return d / (NANOS_PER_MINUTE/NANOS_PER_SECOND); }
	    @Override
		public long toHours(long d) { return d / (NANOS_PER_HOUR/NANOS_PER_SECOND); }
	    @Override
		public long toDays(long d) { return d / (NANOS_PER_DAY/NANOS_PER_SECOND); }
	    @Override
		public long convert(long d, DurationUnit u) { return u.toSeconds(d); }
	    @Override
		int excessNanos(long d, long m) { return 0; }
	  },

	  MINUTES
	  {
	    @Override
		public long toNanos(long d) { return scale(d, NANOS_PER_MINUTE/NANOS_PER_NANO, MAX_NANOS/(NANOS_PER_MINUTE/NANOS_PER_NANO)); }
	    @Override
		public long toMicros(long d) { return scale(d, NANOS_PER_MINUTE/NANOS_PER_MICRO, MAX_NANOS/(NANOS_PER_MINUTE/NANOS_PER_MICRO)); }
	    @Override
		public long toMillis(long d) { return scale(d, NANOS_PER_MINUTE/NANOS_PER_MILLI, MAX_NANOS/(NANOS_PER_MINUTE/NANOS_PER_MILLI)); }
	    @Override
		public long toSeconds(long d) { return scale(d, NANOS_PER_MINUTE/NANOS_PER_SECOND, MAX_NANOS/(NANOS_PER_MINUTE/NANOS_PER_SECOND)); }
	    @Override
		public long toMinutes(long d) { return d; }
	    @Override
		public long toHours(long d) { return d / (NANOS_PER_HOUR/NANOS_PER_MINUTE); }
	    @Override
		public long toDays(long d) { return d / (NANOS_PER_DAY/NANOS_PER_MINUTE); }
	    @Override
		public long convert(long d, DurationUnit u) { return u.toMinutes(d); }
	    @Override
		int excessNanos(long d, long m) { return 0; }
	  },

	  HOURS
	  {
	    @Override
		public long toNanos(long d) { return scale(d, NANOS_PER_HOUR/NANOS_PER_NANO, MAX_NANOS/(NANOS_PER_HOUR/NANOS_PER_NANO)); }
	    @Override
		public long toMicros(long d) { return scale(d, NANOS_PER_HOUR/NANOS_PER_MICRO, MAX_NANOS/(NANOS_PER_HOUR/NANOS_PER_MICRO)); }
	    @Override
		public long toMillis(long d) { return scale(d, NANOS_PER_HOUR/NANOS_PER_MILLI, MAX_NANOS/(NANOS_PER_HOUR/NANOS_PER_MILLI)); }
	    @Override
		public long toSeconds(long d) { return scale(d, NANOS_PER_HOUR/NANOS_PER_SECOND, MAX_NANOS/(NANOS_PER_HOUR/NANOS_PER_SECOND)); }
	    @Override
		public long toMinutes(long d) { return scale(d, NANOS_PER_HOUR/NANOS_PER_MINUTE, MAX_NANOS/(NANOS_PER_HOUR/NANOS_PER_MINUTE)); }
	    @Override
		public long toHours(long d) { return d; }
	    @Override
		public long toDays(long d) { return d / (NANOS_PER_DAY/NANOS_PER_HOUR); }
	    @Override
		public long convert(long d, DurationUnit u) { return u.toHours(d); }
	    @Override
		int excessNanos(long d, long m) { return 0; }
	  },

	  DAYS
	  {
	    @Override
		public long toNanos(long d) { return scale(d, NANOS_PER_DAY/NANOS_PER_NANO, MAX_NANOS/(NANOS_PER_DAY/NANOS_PER_NANO)); }
	    @Override
		public long toMicros(long d) { return scale(d, NANOS_PER_DAY/NANOS_PER_MICRO, MAX_NANOS/(NANOS_PER_DAY/NANOS_PER_MICRO)); }
	    @Override
		public long toMillis(long d) { return scale(d, NANOS_PER_DAY/NANOS_PER_MILLI, MAX_NANOS/(NANOS_PER_DAY/NANOS_PER_MILLI)); }
	    @Override
		public long toSeconds(long d) { return scale(d, NANOS_PER_DAY/NANOS_PER_SECOND, MAX_NANOS/(NANOS_PER_DAY/NANOS_PER_SECOND)); }
	    @Override
		public long toMinutes(long d) { return scale(d, NANOS_PER_DAY/NANOS_PER_MINUTE, MAX_NANOS/(NANOS_PER_DAY/NANOS_PER_MINUTE)); }
	    @Override
		public long toHours(long d) { return scale(d, NANOS_PER_DAY/NANOS_PER_HOUR, MAX_NANOS/(NANOS_PER_DAY/NANOS_PER_HOUR)); }
	    @Override
		public long toDays(long d) { return d; }
	    @Override
		public long convert(long d, DurationUnit u) { return u.toDays(d); }
	    @Override
		int excessNanos(long d, long m) { return 0; }
	  };

	  // Handy constants for conversion methods
	  final static long NANOS_PER_NANO = 1;
	  final static long NANOS_PER_MICRO = 1000 * NANOS_PER_NANO;
	  final static long NANOS_PER_MILLI = 1000 * NANOS_PER_MICRO;
	  final static long NANOS_PER_SECOND = 1000 * NANOS_PER_MILLI;
	  final static long NANOS_PER_MINUTE = 60 * NANOS_PER_SECOND;
	  final static long NANOS_PER_HOUR = 60 * NANOS_PER_MINUTE;
	  final static long NANOS_PER_DAY = 24 * NANOS_PER_HOUR;

	  final static long MAX_NANOS = Long.MAX_VALUE;

	  /**
	   * Scale d by m, checking for overflow.
	   */
	  static long scale(long d, long m, long over) 
	  {
	    if (d > over) return Long.MAX_VALUE;
	    if (d < -over) return Long.MIN_VALUE;
	    return d * m;
	  }

	  // The conversion methods are not declared abstract but otherwise act as abstract methods.

	  /**
	   * Convert the given time duration in the given unit to this
	   * unit.  Conversions from finer to coarser granularities
	   * truncate, so lose precision. For example converting
	   * <tt>999</tt> milliseconds to seconds results in
	   * <tt>0</tt>. Conversions from coarser to finer granularities
	   * with arguments that would numerically overflow saturate to
	   * <tt>Long.MIN_VALUE</tt> if negative or <tt>Long.MAX_VALUE</tt>
	   * if positive.
	   *
	   * <p>For example, to convert 10 minutes to milliseconds, use:
	   * <tt>DurationUnit.MILLISECONDS.convert(10L, DurationUnit.MINUTES)</tt>
	   *
	   * @param sourceDuration the time duration in the given <tt>sourceUnit</tt>
	   * @param sourceUnit the unit of the <tt>sourceDuration</tt> argument
	   * @return the converted duration in this unit,
	   * or <tt>Long.MIN_VALUE</tt> if conversion would negatively
	   * overflow, or <tt>Long.MAX_VALUE</tt> if it would positively overflow.
	   */
	  public long convert(long sourceDuration, DurationUnit sourceUnit) 
	  {
	    throw new AbstractMethodError();
	  }

	  /**
	   * Equivalent to
	   * <tt>NANOSECONDS.convert(duration, this)</tt>.
	   * @param duration the duration
	   * @return the converted duration,
	   * or <tt>Long.MIN_VALUE</tt> if conversion would negatively
	   * overflow, or <tt>Long.MAX_VALUE</tt> if it would positively overflow.
	   * @see #convert
	   */
	  public long toNanos(long duration) 
	  {
	    throw new AbstractMethodError();
	  }

	  /**
	   * Equivalent to
	   * <tt>MICROSECONDS.convert(duration, this)</tt>.
	   * @param duration the duration
	   * @return the converted duration,
	   * or <tt>Long.MIN_VALUE</tt> if conversion would negatively
	   * overflow, or <tt>Long.MAX_VALUE</tt> if it would positively overflow.
	   * @see #convert
	   */
	  public long toMicros(long duration) 
	  {
	    throw new AbstractMethodError();
	  }

	  /**
	   * Equivalent to
	   * <tt>MILLISECONDS.convert(duration, this)</tt>.
	   * @param duration the duration
	   * @return the converted duration,
	   * or <tt>Long.MIN_VALUE</tt> if conversion would negatively
	   * overflow, or <tt>Long.MAX_VALUE</tt> if it would positively overflow.
	   * @see #convert
	   */
	  public long toMillis(long duration) 
	  {
	    throw new AbstractMethodError();
	  }

	  /**
	   * Equivalent to
	   * <tt>SECONDS.convert(duration, this)</tt>.
	   * @param duration the duration
	   * @return the converted duration,
	   * or <tt>Long.MIN_VALUE</tt> if conversion would negatively
	   * overflow, or <tt>Long.MAX_VALUE</tt> if it would positively overflow.
	   * @see #convert
	   */
	  public long toSeconds(long duration) 
	  {
	    throw new AbstractMethodError();
	  }

	    /**
	     * Equivalent to
	     * <tt>MINUTES.convert(duration, this)</tt>.
	     * @param duration the duration
	     * @return the converted duration
	     * or <tt>Long.MIN_VALUE</tt> if conversion would negatively
	     * overflow, or <tt>Long.MAX_VALUE</tt> if it would positively overflow.
	     * @see #convert
	     */
	    public long toMinutes(long duration) 
	    {
	      throw new AbstractMethodError();
	    }

	    /**
	     * Equivalent to
	     * <tt>HOURS.convert(duration, this)</tt>.
	     * @param d the duration
	     * @return the converted duration
	     * or <tt>Long.MIN_VALUE</tt> if conversion would negatively
	     * overflow, or <tt>Long.MAX_VALUE</tt> if it would positively overflow.
	     * @see #convert
	     */
	    public long toHours(long d) 
	    { throw new AbstractMethodError(); }

	    /**
	     * Equivalent to
	     * <tt>DAYS.convert(duration, this)</tt>.
	     * @param d the duration
	     * @return the converted duration
	     * @see #convert
	     */
	    public long toDays(long d) 
	    { throw new AbstractMethodError(); }

	    /**
	     * Performs a timed <tt>Object.wait</tt> using this time unit.
	     * This is a convenience method that converts timeout arguments
	     * into the form required by the <tt>Object.wait</tt> method.
	     *
	     * <p>For example, you could implement a blocking <tt>poll</tt>
	     * method using:
	     *
	     *  <pre>
	     *  public synchronized Object poll(long timeout, DurationUnit unit) 
	     *    throws InterruptedException {
	     *    while (empty) {
	     *      unit.timedWait(this, timeout);
	     *      ...
	     *    }
	     *  }
	     *  </pre>
	     *
	     * @param obj the object to wait on
	     * @param timeout the maximum time to wait. If less than
	     * or equal to zero, do not wait at all.
	     * @throws InterruptedException if interrupted while waiting.
	     * @see Object#wait(long, int)
	     */
	    public void timedWait(Object obj, long timeout) throws InterruptedException 
	    {
	      if (timeout > 0) 
	      {
	        long ms = toMillis(timeout);
	        int ns = excessNanos(timeout, ms);
	        obj.wait(ms, ns);
	      }
	    }

	    /**
	     * Performs a timed <tt>Thread.join</tt> using this time unit.
	     * This is a convenience method that converts time arguments into the
	     * form required by the <tt>Thread.join</tt> method.
	     * @param thread the thread to wait for
	     * @param timeout the maximum time to wait. If less than
	     * or equal to zero, do not wait at all.
	     * @throws InterruptedException if interrupted while waiting.
	     * @see Thread#join(long, int)
	     */
	    public void timedJoin(Thread thread, long timeout) 
	    throws InterruptedException 
	    {
	      if (timeout > 0) 
	      {
	        long ms = toMillis(timeout);
	        int ns = excessNanos(timeout, ms);
	        thread.join(ms, ns);
	      }
	    }

	    /**
	     * Performs a <tt>Thread.sleep</tt> using this unit.
	     * This is a convenience method that converts time arguments into the
	     * form required by the <tt>Thread.sleep</tt> method.
	     * @param timeout the minimum time to sleep. If less than
	     * or equal to zero, do not sleep at all.
	     * @throws InterruptedException if interrupted while sleeping.
	     * @see Thread#sleep
	     */
	    public void sleep(long timeout) throws InterruptedException 
	    {
	      if (timeout > 0) 
	      {
	        long ms = toMillis(timeout);
	        int ns = excessNanos(timeout, ms);
	        Thread.sleep(ms, ns);
	      }
	    }

	  abstract int excessNanos(long d, long m);
	}
