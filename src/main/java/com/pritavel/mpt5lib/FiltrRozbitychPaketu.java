package com.pritavel.mpt5lib;

import android.os.SystemClock;

import java.util.ArrayList;

//Třída eliminuje vyzbyty starych paketu
public class FiltrRozbitychPaketu
{
    //Pocátecní cas zacátku paketu
    long dt=-1;

    //Po objevení nového paketu - zahájíme filtraci
    public void PoPrijetiIDPaketu( )
    {
        if( dt == -1 )//Aby se mi to vňák dvakrát nestartovalo
            dt =SystemClock.elapsedRealtime();
    }

    //Inicializuje trřídu
    public void Init()
    {
        dt=-1;
    }

    //Po úspěšné kontrole CRC nemá se filtrovat
    public void PoKontroleCRCok( )
    {
        //Po úspěšném příjmu pravděpodobně nejsou nějaké pokazené pakety - budu filtr znovu inicializovat
        dt=-1;//Znovu inicializace - nastavení stavu filtru na off
    }

    //Odfiltruje zbytky paketů, pokud je paket rozbitý
    public void OdfiltrujZbytkyPokudJsouNalezeny( ArrayList<Byte> PrichoziBajty )
    {
        //Pokud od začátku paketu uplynulo víc než 300 ms
        if( (dt!= -1) && ((dt+300)<SystemClock.elapsedRealtime()) )
        {
            //Zahoď vše -> synchronizuj
            if( PrichoziBajty!= null )
            {
                synchronized( PrichoziBajty )  //TOTO POZOR!!! Semafor
                {
                    PrichoziBajty.clear();
                }
            }

            //Znovu inicializace
            PoKontroleCRCok();//Nastavit stav filtru na off
        }
    }
};
