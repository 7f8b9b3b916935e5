package com.lanrevan.data;

import java.util.Vector;

/**
 * Orders waiting in line.
 */
public class BillingQueue extends Vector
{
    private static final long serialVersionUID = 1L;
}
