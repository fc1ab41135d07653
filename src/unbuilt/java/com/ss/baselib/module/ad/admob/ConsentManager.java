package com.ss.baselib.module.ad.admob;

public interface ConsentManager {
    void execute();
}
