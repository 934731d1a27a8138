/*
 * Stand-in for a value type of play-services-measurement (its rule-evaluation values, shrunk by
 * R8; not served by Maven). Only what app.util.CommonUtils calls.
 */
package com.google.android.gms.internal.measurement;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored entity: kind x() (2 string, 3 number, 4 boolean, 5 list of entities), whether each
 * value is set, the values, and a name.
 */
public final class w1 {
    public int kind;
    public String string;
    public Double number;
    public Boolean bool;
    public String name = "";
    public final List<w1> children = new ArrayList<>();

    public int x() {
        return kind;
    }

    public boolean r() {
        return string != null;
    }

    public String s() {
        return string;
    }

    public boolean v() {
        return number != null;
    }

    public double w() {
        return number;
    }

    public boolean t() {
        return bool != null;
    }

    public boolean u() {
        return bool;
    }

    public List<w1> p() {
        return children;
    }

    public String q() {
        return name;
    }
}
