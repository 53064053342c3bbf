/*
 * Runs one of four abstract code blocks, chosen by number, while holding a ReentrantLock, so that
 * calls through ExecuteCode never overlap.
 */
package com.pritavel.mpt5lib;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

abstract class Zamek{
    final Lock lock = new ReentrantLock();

    abstract void DoCode1();
    abstract boolean  DoCode2();
    abstract boolean  DoCode3();
    abstract boolean  DoCode4();

    boolean LzePouzit()
    {
            return lock.tryLock();
    }

    /**
     * Spins on tryLock with no sleep and no timeout, then runs the chosen block once; volba 1 or
     * any value outside 1..4 returns false, and finally releases the lock.
     */
    boolean ExecuteCode(int volba)
    {
        boolean Vysledek=false;
        //Aktivne ceka na zamek, bez timeoutu
        while(!LzePouzit());
        {
            try {
                 if(volba==1)
                     DoCode1();
                    else if(volba==2)
                     Vysledek=DoCode2();
                 else if(volba==3)
                     Vysledek=DoCode3();
                 else if(volba==4)
                     Vysledek=DoCode4();
            } finally {
                lock.unlock();
            }
        }
        return Vysledek;
    }
}
