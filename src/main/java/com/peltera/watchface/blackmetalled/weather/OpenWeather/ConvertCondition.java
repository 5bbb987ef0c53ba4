package com.peltera.watchface.blackmetalled.weather.OpenWeather;

/**
 * Class, that consists of only single method for conversion OpenWeatherMap response code to the code, used in code
 */
public class ConvertCondition {

    /**
     * Converts condition codes from OpenWeatherMap server to the internal ones
     * @param open_conditcode OpenWeatherMap condition code
     * @return internal condition code
     */
    public static int ConvertConditionResult (int open_conditcode){

        // Ranges do not overlap, so branch order does not change the result. Codes in the gaps,
        // such as 505-510 or 603-610, fall through to 3200.
        if (open_conditcode>=200 && open_conditcode<=232){ //Thunderstorm
            return 4;
        } else if (open_conditcode>=300 && open_conditcode<=321){ //Drizzle
            return 9;
        } else if (open_conditcode>=500 && open_conditcode<=501){//Rain
            return 11;
        } else if (open_conditcode>=502 && open_conditcode<=504){//Rain
            return 12;
        } else if (open_conditcode == 511) {//Rain
            return 10;
        } else if (open_conditcode>=520 && open_conditcode<=521){//Rain
            return 11;
        } else if (open_conditcode>=522 && open_conditcode<=531){//Rain
            return 12;
        } else if (open_conditcode==600){//Snow
            return 14;
        } else if (open_conditcode==601){//Snow
            return 16;
        } else if (open_conditcode==602){//Snow
            return 41;
        } else if (open_conditcode>=611 && open_conditcode<=612){//Sleet
            return 8;
        } else if (open_conditcode>=615 && open_conditcode<=620){//Mix
            return 5;
        }else if (open_conditcode>=621 && open_conditcode<=622){//Snow
            return 10;
        }else if (open_conditcode>=701 && open_conditcode<=771){//Mist
            return 15;
        }else if (open_conditcode==781) {//Tornado
            return 2;
        }else if (open_conditcode==800){//Sun
            return 32;
        }else if (open_conditcode>=801 && open_conditcode<=804){//Cloud
            return 44;
        }else if (open_conditcode>=900 && open_conditcode<=902) {//Tornado
            return 2;
        }else if (open_conditcode==903) {//Cold
            return 25;
        }else if (open_conditcode==904) {//Hot
            return 36;
        }else if (open_conditcode==905) {//Wind
            return 24;
        }else if (open_conditcode==906) {//Hail
            return 17;
        }else if (open_conditcode==951) {//Calm
            return 44;
        }else if (open_conditcode>=952 && open_conditcode<=955) {//Light Breeze - High Breeze
            return 20;
        }else if (open_conditcode==956) {//Fresh Brees
            return 24;
        }else if (open_conditcode>=957 && open_conditcode<=959) {//High wind
            return 24;
        }else if (open_conditcode==960) {//Storm
            return 37;
        }else if (open_conditcode==961 || open_conditcode==962) {//Tornado
            return 2;
        }else {
            // This is the fallback for every code no branch covers, including negatives and
            // anything above 962.
            return 3200;
        }
    }
}
