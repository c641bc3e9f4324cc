/*
 * Holds a post's plan flag and target property sets, plus a process-wide registry of these beans
 * keyed by post id; set the post id before registering, since a later change does not re-key the
 * entry.
 */
package pluto.common.bean;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class PlanBean {
	private static Map<String, PlanBean> PLAN_INFO_HASH = new Hashtable<>();
	
	public static PlanBean getPlanBean(String postId){
		return PLAN_INFO_HASH.get(postId);
	}
	
	public static void setPlanBean(PlanBean bean){
		String postId = bean.getPostId();
		PLAN_INFO_HASH.put(postId, bean);
	}
	
	public static void delPlanInfo(String postId){
		PLAN_INFO_HASH.remove(postId);
	}
	
	public static void cleanPlanInfo(){
		PLAN_INFO_HASH.clear();
	}
	
	private String postId = "";
	private boolean planYn = false;
	private ArrayList<Properties> arrTarget = new ArrayList<>(); 
	
	public boolean isPlanYn() {
		return planYn;
	}
	public void setPlanYn(boolean planYn) {
		this.planYn = planYn;
	}
	public String getPostId() {
		return postId;
	}
	public void setPostId(String postId) {
		this.postId = postId;
	}
	public ArrayList<Properties> getArrTarget() {
		return arrTarget;
	}
	public void setArrTarget(ArrayList<Properties> arrTarget) {
		this.arrTarget = arrTarget;
		// The plan flag follows list size: an empty list gives false and one entry gives true;
		// later edits made through getArrTarget leave it unchanged.
		if(this.arrTarget.size()>0){
			this.setPlanYn(true);
		}else{
			this.setPlanYn(false);
		}
	}
}
