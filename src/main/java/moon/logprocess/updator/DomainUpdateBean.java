/*
 * Tallies pushed entries and their delays for one domain on one workday, kept apart for the two
 * engine types "MASS" and "AUTO". Callers feed raw strings to addCodeCnt, which counts an entry
 * under its result code, and to addDur, which adds its delay to that code's total. getElement then
 * exports the tallies of one engine as Properties under keys shared by both engines. toMassString
 * and toAutoString render the same counts as text. Every field is public and is changed in place
 * by these methods.
 */
package moon.logprocess.updator;

import java.util.Properties;

public class DomainUpdateBean { 

	/**
	 * Both key fields start as empty strings, so an object built with the no-argument constructor
	 * still renders and exports without nulls.
	 */
	public String WORKDAY ="";
	public String DOMAIN = "";
	
	//MASS	
	public int MASS_PUSHED_CNT	=0;
	/**
	 * One counter per known result code (10 to 99). Bucket _00 takes code 0 and every code not
	 * listed in the switch of addCodeCnt.
	 */
	public int MASS_CODE_CNT_00	=0;
	public int MASS_CODE_CNT_10	=0;
	public int MASS_CODE_CNT_20	=0;
	public int MASS_CODE_CNT_30	=0;
	public int MASS_CODE_CNT_40	=0;
	public int MASS_CODE_CNT_50	=0;
	public int MASS_CODE_CNT_60	=0;
	public int MASS_CODE_CNT_70	=0;
	public int MASS_CODE_CNT_80	=0;
	public int MASS_CODE_CNT_90	=0;
	public int MASS_CODE_CNT_95	=0;
	public int MASS_CODE_CNT_99	=0;
	/**
	 * Output starts with WORKDAY before DOMAIN, e.g. "[W_D] MASS_PUSHED_CNT:3" and a newline, then
	 * pairs of counters, each line led by a comma. getName uses the opposite order.
	 */
	public String toMassString(){
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(WORKDAY).append("_").append(DOMAIN).append("]");
		sb.append(" MASS_PUSHED_CNT:").append(MASS_PUSHED_CNT).append("\n");
		sb.append(",MASS_CODE_CNT_00:").append(MASS_CODE_CNT_00).append(",MASS_CODE_CNT_10:").append(MASS_CODE_CNT_10).append("\n");
		sb.append(",MASS_CODE_CNT_20:").append(MASS_CODE_CNT_20).append(",MASS_CODE_CNT_30:").append(MASS_CODE_CNT_30).append("\n");
		sb.append(",MASS_CODE_CNT_40:").append(MASS_CODE_CNT_40).append(",MASS_CODE_CNT_50:").append(MASS_CODE_CNT_50).append("\n");
		sb.append(",MASS_CODE_CNT_60:").append(MASS_CODE_CNT_60).append(",MASS_CODE_CNT_70:").append(MASS_CODE_CNT_70).append("\n");
		sb.append(",MASS_CODE_CNT_80:").append(MASS_CODE_CNT_80).append(",MASS_CODE_CNT_90:").append(MASS_CODE_CNT_90).append("\n");
		sb.append(",MASS_CODE_CNT_95:").append(MASS_CODE_CNT_95).append(",MASS_CODE_CNT_99:").append(MASS_CODE_CNT_99).append("\n");
		return sb.toString();
	}
	
	

	//AUTO
	
	public int AUTO_PUSHED_CNT	=0;
	public int AUTO_CODE_CNT_00	=0;
	public int AUTO_CODE_CNT_10	=0;
	public int AUTO_CODE_CNT_20	=0;
	public int AUTO_CODE_CNT_30	=0;
	public int AUTO_CODE_CNT_40	=0;
	public int AUTO_CODE_CNT_50	=0;
	public int AUTO_CODE_CNT_60	=0;
	public int AUTO_CODE_CNT_70	=0;
	public int AUTO_CODE_CNT_80	=0;
	public int AUTO_CODE_CNT_90	=0;
	public int AUTO_CODE_CNT_95	=0;
	public int AUTO_CODE_CNT_99	=0;
	
	
	/**
	 * Same layout as toMassString, filled from the AUTO counters.
	 */
	public String toAutoString(){
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(WORKDAY).append("_").append(DOMAIN).append("]");
		sb.append(" AUTO_PUSHED_CNT:").append(AUTO_PUSHED_CNT).append("\n");
		sb.append(",AUTO_CODE_CNT_00:").append(AUTO_CODE_CNT_00).append(",AUTO_CODE_CNT_10:").append(AUTO_CODE_CNT_10).append("\n");
		sb.append(",AUTO_CODE_CNT_20:").append(AUTO_CODE_CNT_20).append(",AUTO_CODE_CNT_30:").append(AUTO_CODE_CNT_30).append("\n");
		sb.append(",AUTO_CODE_CNT_40:").append(AUTO_CODE_CNT_40).append(",AUTO_CODE_CNT_50:").append(AUTO_CODE_CNT_50).append("\n");
		sb.append(",AUTO_CODE_CNT_60:").append(AUTO_CODE_CNT_60).append(",AUTO_CODE_CNT_70:").append(AUTO_CODE_CNT_70).append("\n");
		sb.append(",AUTO_CODE_CNT_80:").append(AUTO_CODE_CNT_80).append(",AUTO_CODE_CNT_90:").append(AUTO_CODE_CNT_90).append("\n");
		sb.append(",AUTO_CODE_CNT_95:").append(AUTO_CODE_CNT_95).append(",AUTO_CODE_CNT_99:").append(AUTO_CODE_CNT_99).append("\n");
		return sb.toString();
	}
	
	
	
	
	
	// TIME
	public int DELAY = 0;
	/**
	 * DELAY holds the delay from the latest addDur call and DELAY_AVG a halving running average.
	 * Both are shared by MASS and AUTO, so calls for either engine move them.
	 */
	public int DELAY_AVG = 0;
	
	
	//MASS	
	public int MASS_CODE_DUR_00	=0;
	public int MASS_CODE_DUR_10	=0;
	public int MASS_CODE_DUR_20	=0;
	public int MASS_CODE_DUR_30	=0;
	public int MASS_CODE_DUR_40	=0;
	public int MASS_CODE_DUR_50	=0;
	public int MASS_CODE_DUR_60	=0;
	public int MASS_CODE_DUR_70	=0;
	public int MASS_CODE_DUR_80	=0;
	public int MASS_CODE_DUR_90	=0;
	public int MASS_CODE_DUR_95	=0;
	public int MASS_CODE_DUR_99	=0;
	
	

	//AUTO
	public int AUTO_CODE_DUR_00	=0;
	public int AUTO_CODE_DUR_10	=0;
	public int AUTO_CODE_DUR_20	=0;
	public int AUTO_CODE_DUR_30	=0;
	public int AUTO_CODE_DUR_40	=0;
	public int AUTO_CODE_DUR_50	=0;
	public int AUTO_CODE_DUR_60	=0;
	public int AUTO_CODE_DUR_70	=0;
	public int AUTO_CODE_DUR_80	=0;
	public int AUTO_CODE_DUR_90	=0;
	public int AUTO_CODE_DUR_95	=0;
	public int AUTO_CODE_DUR_99	=0;
	


	
	public DomainUpdateBean() {
	}
	
	/**
	 * Domain comes first in the arguments even though toMassString prints the workday first.
	 */
	public DomainUpdateBean(String domain, String workday) {
		this.WORKDAY = workday;
		this.DOMAIN = domain;
	}	
	
	/**
	 * Joins domain and workday with an underscore, e.g. domain "d" and workday "w" give "d_w".
	 */
	public String getName(){
		return this.DOMAIN +"_"+ this.WORKDAY;
		
	}
	
	
	/**
	 * Both engine types write the same key names, so the returned Properties do not record which
	 * engine they came from. Any engine_type other than "MASS" or "AUTO" gives only DELAY and
	 * DELAY_AVG, and a null engine_type throws NullPointerException.
	 */
	public Properties getElement(String engine_type){
		Properties ppt = new Properties();
		
		if(engine_type.equals("MASS")){
			
			ppt.setProperty("T_DATE_YYYYMMDD", this.WORKDAY);
			ppt.setProperty("DOMAIN", this.DOMAIN);
			
			
			// Concatenating with "" turns each int into its decimal string, since Properties
			// values are strings.
			ppt.setProperty("DOMAIN_PUSH_CNT", "" + MASS_PUSHED_CNT);
			ppt.setProperty("CNT_00", "" + MASS_CODE_CNT_00);
			ppt.setProperty("CNT_10", "" + MASS_CODE_CNT_10);
			ppt.setProperty("CNT_20", "" + MASS_CODE_CNT_20);
			ppt.setProperty("CNT_30", "" + MASS_CODE_CNT_30);
			ppt.setProperty("CNT_40", "" + MASS_CODE_CNT_40);
			ppt.setProperty("CNT_50", "" + MASS_CODE_CNT_50);
			ppt.setProperty("CNT_60", "" + MASS_CODE_CNT_60);
			ppt.setProperty("CNT_70", "" + MASS_CODE_CNT_70);
			ppt.setProperty("CNT_80", "" + MASS_CODE_CNT_80);
			ppt.setProperty("CNT_90", "" + MASS_CODE_CNT_90);
			ppt.setProperty("CNT_95", "" + MASS_CODE_CNT_95);
			ppt.setProperty("CNT_99", "" + MASS_CODE_CNT_99);
			
			
			ppt.setProperty("DELAY_00", "" + MASS_CODE_DUR_00);
			ppt.setProperty("DELAY_10", "" + MASS_CODE_DUR_10);
			ppt.setProperty("DELAY_20", "" + MASS_CODE_DUR_20);
			ppt.setProperty("DELAY_30", "" + MASS_CODE_DUR_30);
			ppt.setProperty("DELAY_40", "" + MASS_CODE_DUR_40);
			ppt.setProperty("DELAY_50", "" + MASS_CODE_DUR_50);
			ppt.setProperty("DELAY_60", "" + MASS_CODE_DUR_60);
			ppt.setProperty("DELAY_70", "" + MASS_CODE_DUR_70);
			ppt.setProperty("DELAY_80", "" + MASS_CODE_DUR_80);
			ppt.setProperty("DELAY_90", "" + MASS_CODE_DUR_90);
			ppt.setProperty("DELAY_95", "" + MASS_CODE_DUR_95);
			ppt.setProperty("DELAY_99", "" + MASS_CODE_DUR_99);
			
			
		}else if(engine_type.equals("AUTO")){
			ppt.setProperty("T_DATE_YYYYMMDD", this.WORKDAY);
			ppt.setProperty("DOMAIN", this.DOMAIN);
			
			
			ppt.setProperty("DOMAIN_PUSH_CNT", "" + AUTO_PUSHED_CNT);
			ppt.setProperty("CNT_00", "" + AUTO_CODE_CNT_00);
			ppt.setProperty("CNT_10", "" + AUTO_CODE_CNT_10);
			ppt.setProperty("CNT_20", "" + AUTO_CODE_CNT_20);
			ppt.setProperty("CNT_30", "" + AUTO_CODE_CNT_30);
			ppt.setProperty("CNT_40", "" + AUTO_CODE_CNT_40);
			ppt.setProperty("CNT_50", "" + AUTO_CODE_CNT_50);
			ppt.setProperty("CNT_60", "" + AUTO_CODE_CNT_60);
			ppt.setProperty("CNT_70", "" + AUTO_CODE_CNT_70);
			ppt.setProperty("CNT_80", "" + AUTO_CODE_CNT_80);
			ppt.setProperty("CNT_90", "" + AUTO_CODE_CNT_90);
			ppt.setProperty("CNT_95", "" + AUTO_CODE_CNT_95);
			ppt.setProperty("CNT_99", "" + AUTO_CODE_CNT_99);
			
			
			ppt.setProperty("DELAY_00", "" + AUTO_CODE_DUR_00);
			ppt.setProperty("DELAY_10", "" + AUTO_CODE_DUR_10);
			ppt.setProperty("DELAY_20", "" + AUTO_CODE_DUR_20);
			ppt.setProperty("DELAY_30", "" + AUTO_CODE_DUR_30);
			ppt.setProperty("DELAY_40", "" + AUTO_CODE_DUR_40);
			ppt.setProperty("DELAY_50", "" + AUTO_CODE_DUR_50);
			ppt.setProperty("DELAY_60", "" + AUTO_CODE_DUR_60);
			ppt.setProperty("DELAY_70", "" + AUTO_CODE_DUR_70);
			ppt.setProperty("DELAY_80", "" + AUTO_CODE_DUR_80);
			ppt.setProperty("DELAY_90", "" + AUTO_CODE_DUR_90);
			ppt.setProperty("DELAY_95", "" + AUTO_CODE_DUR_95);
			ppt.setProperty("DELAY_99", "" + AUTO_CODE_DUR_99);
			
			
		}   
		
		
		// Written outside the branches, so these two keys appear for any engine_type.
		ppt.setProperty("DELAY", "" + DELAY);
		ppt.setProperty("DELAY_AVG", "" + DELAY_AVG);
		
		return ppt;
	}

	

	

	
	// Counts one pushed entry under its result code; unknown codes go to _00
	public void addCodeCnt(String engine_type, String t_code){
		
		// A non-numeric code throws NumberFormatException here, before any counter changes. Codes
		// such as "00" or "0" parse to 0 and land in bucket _00.
		int  code = Integer.parseInt(t_code);
		
		if(engine_type.equals("MASS")){
			
			// Raised once per call along with exactly one bucket, so PUSHED_CNT stays equal to the
			// sum of that engine's twelve CNT buckets.
			MASS_PUSHED_CNT++;
			switch(code){
			   case 10: MASS_CODE_CNT_10++; break;
			   case 20: MASS_CODE_CNT_20++; break;
			   case 30: MASS_CODE_CNT_30++; break;
			   case 40: MASS_CODE_CNT_40++; break;
			   case 50: MASS_CODE_CNT_50++; break;
			   case 60: MASS_CODE_CNT_60++; break;
			   case 70: MASS_CODE_CNT_70++; break;
			   case 80: MASS_CODE_CNT_80++; break;
			   case 90: MASS_CODE_CNT_90++; break;
			   case 95: MASS_CODE_CNT_95++; break;
			   case 99: MASS_CODE_CNT_99++; break;
			// Any code other than the eleven cases, e.g. 15 or 5, counts here.
			default : MASS_CODE_CNT_00++;
			}		
			
			
		}else if(engine_type.equals("AUTO")){
			
			AUTO_PUSHED_CNT++;
			switch(code){
			   case 10: AUTO_CODE_CNT_10++; break;
			   case 20: AUTO_CODE_CNT_20++; break;
			   case 30: AUTO_CODE_CNT_30++; break;
			   case 40: AUTO_CODE_CNT_40++; break;
			   case 50: AUTO_CODE_CNT_50++; break;
			   case 60: AUTO_CODE_CNT_60++; break;
			   case 70: AUTO_CODE_CNT_70++; break;
			   case 80: AUTO_CODE_CNT_80++; break;
			   case 90: AUTO_CODE_CNT_90++; break;
			   case 95: AUTO_CODE_CNT_95++; break;
			   case 99: AUTO_CODE_CNT_99++; break;
				default : AUTO_CODE_CNT_00++;
			}		
			
			
			
		}
	}

	
	// Adds the delay to the result code's total and updates the last and running average delay
	public void addDur(String engine_type, String t_code, String delay){
		
		// Both strings are parsed before anything is changed, so a bad code or delay leaves every
		// total untouched.
		int  code = Integer.parseInt(t_code);
		int  cnt  = Integer.parseInt(delay);
		
		if(engine_type.equals("MASS")){
			switch(code){
			   case 10: MASS_CODE_DUR_10+=cnt; break;
			   case 20: MASS_CODE_DUR_20+=cnt; break;
			   case 30: MASS_CODE_DUR_30+=cnt; break;
			   case 40: MASS_CODE_DUR_40+=cnt; break;
			   case 50: MASS_CODE_DUR_50+=cnt; break;
			   case 60: MASS_CODE_DUR_60+=cnt; break;
			   case 70: MASS_CODE_DUR_70+=cnt; break;
			   case 80: MASS_CODE_DUR_80+=cnt; break;
			   case 90: MASS_CODE_DUR_90+=cnt; break;
			   case 95: MASS_CODE_DUR_95+=cnt; break;
			   case 99: MASS_CODE_DUR_99+=cnt; break;
			   // Unlisted codes add their delay to _00, matching how addCodeCnt buckets them.
			   default : MASS_CODE_DUR_00+=cnt;
			}		
			
			
		}else if(engine_type.equals("AUTO")){
			switch(code){
			   case 10: AUTO_CODE_DUR_10+=cnt; break;
			   case 20: AUTO_CODE_DUR_20+=cnt; break;
			   case 30: AUTO_CODE_DUR_30+=cnt; break;
			   case 40: AUTO_CODE_DUR_40+=cnt; break;
			   case 50: AUTO_CODE_DUR_50+=cnt; break;
			   case 60: AUTO_CODE_DUR_60+=cnt; break;
			   case 70: AUTO_CODE_DUR_70+=cnt; break;
			   case 80: AUTO_CODE_DUR_80+=cnt; break;
			   case 90: AUTO_CODE_DUR_90+=cnt; break;
			   case 95: AUTO_CODE_DUR_95+=cnt; break;
			   case 99: AUTO_CODE_DUR_99+=cnt; break;
				default : AUTO_CODE_DUR_00+=cnt;
			}		
			
			
		}
		
		// Runs even when engine_type matches neither branch. The average is not a true mean: each
		// new delay weighs half, and integer division truncates. Delays 10, 20, 40 give 10, then
		// 15, then (15+40)/2 = 27. A result of 0 is treated as unset, so the next delay replaces
		// it outright.
		this.DELAY = cnt;
		if(this.DELAY_AVG ==0 ){this.DELAY_AVG = cnt;}else{this.DELAY_AVG = (this.DELAY_AVG + cnt)/2;}
		
		
	}
	
	
	
	
}
