/*
 * Reads the fields of a request parameter object by reflection and turns them into a signed
 * Authorization header. The constructor does all the work through initialize: collectFields walks
 * the BaseRequestParam class chain and sorts each non-null field value into secretParams or
 * sortedParams. buildAuthHeader then joins the secret values and passes them, with the sorted
 * parameters, to the native signer. Callers read the results through getHeaders and getParams.
 */
package app.net;

import com.union.common.jni.JniSignHelper;
import com.union.common.model.BaseRequestParam;
import com.union.common.model.VipAPIIgnore;
import com.union.common.model.VipAPISecret;
import com.union.common.utils.VSLog;
import com.union.sdk.UnionSdk;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ApiSignBuilder {
 
    public Map<String,String> secretParams = new HashMap<>();
    /**
     * Keys are kept in string order, so the native signer always receives the parameters in the
     * same sequence; the comparator treats a null key as equal to any other key.
     */
    public final TreeMap<String, String> sortedParams = new TreeMap<>((o1, o2) -> (o1 == null || o2 == null) ? 0 : String.valueOf(o1).compareTo(String.valueOf(o2)));
    public final HashMap<String, String> headers = new HashMap<>();
    public static long baseTime;
 
    public Object target;
 
     public ApiSignBuilder(Object target) {
            this.target = target;
            initialize();
     }
 
    /**
     * Measured from the shared static baseTime, so all instances report against the same origin.
     */
    public static long elapsedMillis() {
         return System.currentTimeMillis() - baseTime;
      }
 
     /**
      * Recurses to the superclass first and stops at the first class not assignable to
      * BaseRequestParam, such as Object. Superclass values are stored first, so a subclass field
      * with the same name overwrites them.
      */
     public final void collectFields(Class<?> clazz) {
         if(BaseRequestParam.class.isAssignableFrom(clazz)){
             collectFields(clazz.getSuperclass());
             Field[] fields = clazz.getDeclaredFields();
             for(Field field : fields) {
                 field.setAccessible(true);
                 String value = null;
                 try {
                     value = String.valueOf(field.get(target)) ;
                 }catch (IllegalAccessException e) {
 
                 }
                 // String.valueOf turns a null field into "null", so null fields are skipped here,
                 // and so is a String field whose text is literally "null".
                 if("null".equals(value)) {
                     continue;
                 }
                 // Fields marked VipAPISecret feed only the auth string, fields marked
                 // VipAPIIgnore go nowhere, and every other field is signed.
                 if (field.isAnnotationPresent(VipAPISecret.class)) {
                     secretParams.put(field.getName(), value);
                 } else if (field.isAnnotationPresent(VipAPIIgnore.class)) {
                    
                 } else {
                     sortedParams.put(field.getName(), value);
                 }
             }
 
         }
     }
 
    public final void  putHeader(String headerKey,String headerValue) {
          headers.put(headerKey,headerValue);
     }
     
 
     public String sign(String authHeader) {
             // authHeader is null when there are no secret fields.
             String sign= JniSignHelper.sign(UnionSdk.instance.getContext(),sortedParams,authHeader);
             VSLog.debug("api_sign "+sign);
             return sign;
     }
 
     public HashMap<String, String> getHeaders() {
         return headers;
    }
 
     public Map<String, String> getParams() {
         return sortedParams;
     }
 
 
     /**
      * 构建授权请求头
      */
     public void  buildAuthHeader() {
         String authHeader = null;
         // Only the secret values are joined, without their names, in HashMap iteration order. For
         // example, values "a" and "b" give "a&b" or "b&a".
         if(secretParams!=null && secretParams.size() >0){
             StringBuilder sActiveKey = new StringBuilder();
             for (Map.Entry<String, String> param : secretParams.entrySet()) {
                 if (sActiveKey.length() > 0) {
                     sActiveKey.append("&");
                 }
                 sActiveKey.append(param.getValue());
             }
             authHeader = sActiveKey.toString();
         }
         // The header takes the form "OAuth api_sign=<signature>" and replaces any earlier
         // Authorization entry in headers.
         putHeader("Authorization", "OAuth api_sign="+this.sign(authHeader));
         
     }
     
     /**
      * The order matters: sign reads sortedParams and secretParams, so the fields must be
      * collected before the header is built.
      */
     public final void  initialize() {
         collectFields(target.getClass());
         buildAuthHeader();
     }
 
 
}
