/*
 * Maps a string sharding key to a basket number from 1 up to a basket count by hashing the key to
 * a 32-bit value and scaling it onto that range. It also offers a zero-padded six-digit form and a
 * random variant that needs no key.
 */
package com.symetor.dp.zookeeper.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class ConsistantHashUtil {
	
	public static Double totalInteger=Math.pow(2, 32);

	// MurmurHash64A 算法，结果取低32位
	public static Long hash(String key) {

		ByteBuffer buf = ByteBuffer.wrap(key.getBytes());
		int seed = 0x1234ABCD;

		ByteOrder byteorderOrg = buf.order();
		buf.order(ByteOrder.LITTLE_ENDIAN);

		long m = 0xc6a4a7935bd1e995L;
		Integer r = 47;

		long h = seed ^ (buf.remaining() * m);

		// Each full 8-byte block is read little-endian and mixed in; the 1 to 7 leftover bytes are
		// copied into a zeroed 8-byte buffer and mixed as one final block.
		while (buf.remaining() >= 8) {
			long k = buf.getLong();

			k *= m;
			k ^= k >>> r;
			k *= m;

			h ^= k;
			h *= m;
		}

		if (buf.remaining() > 0) {
			ByteBuffer finish = ByteBuffer.allocate(8).order(
					ByteOrder.LITTLE_ENDIAN);
			finish.put(buf).rewind();
			h ^= finish.getLong();
			h *= m;
		}

		h ^= h >>> r;
		h *= m;
		h ^= h >>> r;

		// Keeps the low 32 bits, so the result lies between 0 and 2^32-1.
		h = h & 0xffffffffL;
		buf.order(byteorderOrg);
		return h;

	}
	
	public static Integer getBasketnumByShardingKey(String key,Integer basketnum){
		if(basketnum==null){
			basketnum=1024;
		}
		Long hashvalue=hash(key);
		BigDecimal Bigcirclenum = new BigDecimal(Double.toString(totalInteger));
		// A zero hash maps to 1, since the ceiling formula below would give 0.
		if(hashvalue.longValue()==0){
			return 1;
		}
		if(hashvalue==Bigcirclenum.longValue()){
			return basketnum;
		}
		BigDecimal Bignumbasket  = new BigDecimal(Integer.toString(basketnum));
		
		BigDecimal Bighashvalue = new BigDecimal(Long.toString(hashvalue));
		// hash * basketnum / 2^32, rounded up at scale 0. With 1024 baskets
		// hash 4194305 gives 2 and 4194304 gives 1, so results run from 1 to basketnum.
		BigDecimal basketindex=Bighashvalue.multiply(Bignumbasket).divide(Bigcirclenum,0,RoundingMode.CEILING);
        
        Double basketindexd=basketindex.doubleValue();
        
        Integer basketno=(int) Math.ceil(basketindexd);
		
		return basketno;
		
	}
	
	public static String getBasketnumberByShardingKey(String key,Integer basketnum){
		Integer tbnum = ConsistantHashUtil.getBasketnumByShardingKey(key, basketnum);
		String tableNum = String.valueOf(tbnum);
		// For example, basket 37 becomes "000037"; numbers longer than six digits stay unpadded.
		return StringUtils.leftPad(tableNum, 6, '0');
	}
	
	public static String getRandomBasketnumber(Integer basketnum){
		Random random = new Random();
		random.setSeed(new Date().getTime());
		// nextInt(basketnum) gives 0 to basketnum-1, so the result runs from 1 to basketnum.
		return StringUtils.leftPad(String.valueOf(random.nextInt(basketnum) + 1), 6, '0');
	}
}
