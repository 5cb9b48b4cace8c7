package com.flipkart.abservice.distribution.impl;

import com.flipkart.abservice.distribution.ExperimentDistribution;

import java.util.Map;
import java.util.Random;

/**
 * This class implements a simple random distribution used by bucketing service internally.
 * Branch values are percentages; the pick is made with per-mille resolution.
 */
public class RandomProbabilityDistribution extends ExperimentDistribution<Integer> {

    /**
     * Rejects any negative weight and any total above 100. An empty map totals 0 and passes.
     */
    @Override
    public boolean validateConfig(Map<String, Integer> config) {
        Integer total = 0;
        for(Map.Entry<String, Integer> stringIntegerEntry : config.entrySet()) {
            if(stringIntegerEntry.getValue() < 0) return false;
            total = total + stringIntegerEntry.getValue();
        }
        return total <= 100;
    }

    @Override
    public String computeBranch(Map<String, Integer> config){
        Random random = new Random();
        // Draws 0 to 999. Each percentage is scaled by 10, so with A=30 and B=70, A covers draws 0
        // to 299 and B covers 300 to 999. Slices follow the map's iteration order.
        Integer randomNum = random.nextInt(1000);
        Integer limit = 0;
        for(Map.Entry<String, Integer> stringIntegerEntry : config.entrySet()) {
            limit = limit + 10*stringIntegerEntry.getValue();
            if(randomNum < limit) return stringIntegerEntry.getKey();
        }
        // Reached only when the weights sum to less than 100. With a total of 90, about one draw
        // in ten returns null.
        return null;
    }
}
