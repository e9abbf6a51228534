/*
 * Finds the first rank rule whose credit range holds the score, min inclusive and max exclusive;
 * score 100 with ranges 0–100 and 100–200 gets the second, and no match gives null.
 */
package com.miritra;

import java.util.List;
import java.util.Map;

public class MemInfo {
	
	public static Map<String, String> getMemRankMap(List<Map<String, String>> ruleList, Integer score){
		Map<String, String> rankMap = null;
		for(int i = 0; i<ruleList.size(); i++){
			Map<String, String> map = ruleList.get(i);
			Integer minscore = Integer.parseInt(map.get("creditmin"));
			Integer maxscore = Integer.parseInt(map.get("creditmax"));
			if((score>=minscore)&&(score<maxscore)){
				rankMap = map;
				break;
			}
		}
		return rankMap;
	}
}
