/*
 * A list of sibling tree nodes that also converts between the tree and XML or JSON. Dotted paths
 * such as a.b.c address nodes level by level through child lists, either to look a node up or to
 * create missing levels. XML is read with a pull parser and a stack of open elements, then written
 * back as nested tags. JSON is read into nodes under a root named response and written back as
 * nested objects and arrays. The owner field, set by TreeNode, lets additions made here also set
 * parent links.
 */
package com.drameria.tree;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TreeNodes implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * It is public and also returned by getNodes, so callers can change the list without going
	 * through these methods.
	 */
	public Vector<TreeNode> nodes = new Vector<TreeNode>();
	
	public Vector<TreeNode> getNodes() {
		return this.nodes;
	}
    public int size() {
        return this.nodes.size();
    }
    private TreeNode owner;
    public TreeNode getOwner() {
        return owner;
    }
    public void setOwner(TreeNode value) {
        owner = value;
    }
    
    public void add(TreeNode node) {
    	this.nodes.addElement(node);
    }

    public void Del(TreeNode node) {
    	// For null, removeElement drops the first null entry if there is one.
    	if (node == null) {
        	 this.nodes.removeElement(node);
        } else {
        	 // Each child of node is first passed to Del on this same list, which removes it from
        	 // here if present. Then node itself is removed, and its remaining children are
        	 // renumbered from 0.
        	 for (int i = 0; i < node.getSubNodes().size(); i++) {
                 TreeNode pNode = node.getSubNodes().getTreeNode(i);
                 Del(pNode);
             }
        	 this.nodes.removeElement(node);
        	 
        	 for (int i = 0; i < node.getSubNodes().size(); i++) {
                 TreeNode pNode = node.getSubNodes().getTreeNode(i);
                 pNode.setIndex(i);
             }
        }
    }
    
    public void Del(int idx) {
    	Del(this.getTreeNode(idx));
    }
    
    public void Clear() {
    	
        // Deleting from the end keeps the shrinking list from shifting entries that have not been
        // visited yet.
        for (int i = nodes.size() - 1; i > -1; i--) {
            this.Del(this.getTreeNode(i));
        }
    }

    public void setTreeNode(int index, TreeNode value) {
        // Negative indexes are ignored. On an empty list the value is added to the owner whatever
        // the index; otherwise setElementAt replaces the entry and throws for an index past the
        // end.
        if (index > -1){
            if (nodes.size() > 0){
            	nodes.setElementAt(value, index);
            }else{
                this.owner.AddSubNode(value);
            }
        }
    }

    public TreeNode getTreeNode(int index) {
    	return index > this.nodes.size() - 1 ||  index < 0 ? null: nodes.elementAt(index);
    }

   

    public TreeNode returnTreeNode(String path) {
        TreeNode p =null;
        String tmpName;
        TreeNodes ps = this;
        String tmpValue = path;

        int idx;
        // Each pass strips the first dotted segment and searches the current level for a node with
        // that name; the next pass searches that node's children. Tracing a.b: pass one finds a
        // with b left over, and pass two finds no dot, searches a's children for b and stops.
        do{
        	
            idx = tmpValue.indexOf('.');
            if (idx > 0){
                tmpName = tmpValue.substring(0, idx);
                tmpValue = tmpValue.substring(idx + 1);
            }else{
                tmpName = tmpValue;
            }
            if (p != null){
                ps = p.getSubNodes();
            }

            for (int i = 0; i < ps.size(); i++) {
                p = ps.getTreeNode(i);
                if (p.getName().equals(tmpName)) {
                    break;
                }
                p = null;
            }
        } while(!(p == null || tmpValue.equals("") || idx == -1));
        if (p == null) {
            p = null;
        }
        
        return p;
    }
    
    public String getTreeNode(String path) {
    	TreeNode n = returnTreeNode(path);
    	return n != null ? n.getValue():null;
    }

    /**
     * Walks nodeName the same way as returnTreeNode, but creates each missing segment and returns
     * the node for the last one. For example, a.b with value 1 on an empty list adds a with a
     * child b holding 1, and returns b.
     */
    public TreeNode setTreeNode(String nodeName, String value) {
        String tmpValue; 
        int ipos = nodeName.indexOf('.');
        tmpValue = nodeName;
        TreeNodes ps = this;
        TreeNode p = null;
        String tmpName;
        do{
            p = null;
            ipos = tmpValue.indexOf('.');
            if (ipos> 0){
                tmpName = tmpValue.substring(0, ipos);
                tmpValue = tmpValue.substring(ipos + 1);
            }else{
                tmpName = tmpValue;
            }
            for (int i = 0; i < ps.getNodes().size(); i++){
                p = ps.getTreeNode(i);
                if (p.getName().equals(tmpName)){
                    if (tmpValue.equals(tmpName)){
                        p.setValue(value);
                    }
                    break;
                }
                p = null;
            }
            if (p == null){
                p = new TreeNode();
                p.setName(tmpName);
                // At the final segment tmpName was assigned from tmpValue, so this reference
                // comparison holds there and the new node takes value.
                if (tmpValue == tmpName){
                    p.setValue(value);
                }
                // A list owned by a node attaches through AddSubNode so the parent link is set; an
                // unowned top-level list just appends.
                if (ps.getOwner() != null){
                    ps.getOwner().AddSubNode(p);
                }else{
                    ps.add(p);
                }
            }else{
                p.setName(tmpName);
                if (tmpValue == tmpName){
                    p.setValue(value);
                }
            }
            ps = p.getSubNodes();
        } while(!tmpValue.equals("") && ipos != -1) ;
        return p;
    }

    /// <summary>
    /// 获取XML
    /// </summary>
    /// <param name="sb"></param>
    public void Nodes2XML(StringBuffer sb) {
        Nodes2XML(sb, this);
    }


    /**
     * Writes each node as an opening tag, then either its children recursively or its value, then
     * the closing tag. Attributes are not written, and the value is appended as stored, wrapped in
     * CDATA when the node's flag is set.
     */
    private void Nodes2XML(StringBuffer sb, TreeNodes nodes) {
        TreeNode node;
        for (int i = 0; i < nodes.size(); i++) {
            node = nodes.getTreeNode(i);

            sb.append('<');
            sb.append(node.getName());
           
			sb.append('>');

            if (node.getSubNodes().size() > 0) {
                Nodes2XML(sb, node.getSubNodes());
            } else {
                if (!node.getIsCData()) {
                	sb.append(node.value);
                } else {
                    sb.append("<![CDATA[" +  node.value + "]]>");
                }
            }
            
            sb.append("</");
            sb.append(node.getName());
            sb.append('>');
        }
    }
    
    public void Nodes2JSON(StringBuffer sb) throws JSONException {
    	JSONObject root=new JSONObject();
        Nodes2JSON(this, root);
        sb.append(root.toString());
    }
    
    private void Nodes2JSON(TreeNodes aNodes, Object json) throws JSONException {
    	int size = aNodes.size();
    	for (int i = 0; i < size; i++) {
    		TreeNode node = aNodes.getTreeNode(i);
    		String name = node.getName();
    		String value = node.getValue();
    		if (node.getSubNodes().size()  > 0) {
    			// A node with children becomes a nested JSONObject, put under its own name in an
    			// object parent or appended in an array parent.
    			if (!node.getIsArray()) {
    				JSONObject object = new JSONObject();
    				if (json instanceof JSONObject) {
    					((JSONObject)json).put(name, object);
    				} else if (json instanceof JSONArray){
    					((JSONArray)json).put(object);
    				}

    				Nodes2JSON(node.getSubNodes(), object);
    			} else {
    				// An array node is keyed by the name of its first child, not its own name, and
    				// its children become the array's elements.
    				JSONArray array = new JSONArray(); 
    				if (json instanceof JSONObject) {
    					((JSONObject)json).put(node.getSubNodes().getTreeNode(0).getName(), array);
    				} else if (json instanceof JSONArray){
    					((JSONArray)json).put(array);
    				}
    				
    				Nodes2JSON(node.getSubNodes(), array);
    			}
    		} else {
    			// A leaf goes into an object parent under its name unless it is flagged as an
    			// array, or it is appended to an array parent. JSONObject.put replaces an earlier
    			// sibling that has the same name.
    			if (!node.getIsArray() && json instanceof JSONObject) {
    				if (node.getIsInteger()) {
    					((JSONObject)json).put(name, Long.parseLong(value));
    				} else {
    					((JSONObject)json).put(name, value);
    				}
    			} else if (json instanceof JSONArray){
    				if (node.getIsInteger()) {
    					((JSONArray)json).put(Long.parseLong(value));
    				} else {
    					((JSONArray)json).put(value);
    				}
    			}
    		}
    	}
    }
    
    
    

    /// <summary>
    /// 读XML
    /// </summary>
    /// <param name="value"></param>
    public void XML2Nodes(byte[] value) throws IOException, XmlPullParserException {
    	XML2Nodes(value, this);
    }
    
    private void XML2Nodes(byte[] value, TreeNodes nodes) throws IOException, XmlPullParserException {
        Stack<TreeNode> stack = new Stack<TreeNode>();
        TreeNode pNodeRoot = null;
        TreeNode pNode = null;
        
        ByteArrayInputStream bin = new ByteArrayInputStream(value);
        InputStreamReader in = new InputStreamReader(bin, "UTF-8");
        
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
        factory.setNamespaceAware(true);                         
        XmlPullParser parser = factory.newPullParser();  
        parser.setInput(in);
        
        // nextToken reports CDATA and entity references as separate events; comments and other
        // token types match no branch and are skipped.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

        	if (eventType == XmlPullParser.START_TAG) {
                pNode = new TreeNode();
                pNode.setName(parser.getName());

                // The stack holds the elements still open, and its top receives any text.
                stack.push(pNode);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    Hashtable<String, String> h = pNode.getAttribute();
                    h.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
            }
            else if (eventType == XmlPullParser.TEXT) {
                pNode = stack.peek();
                if (pNode.value.equals("")) {
                    pNode.value = parser.getText();
                } else {
                	pNode.value += parser.getText();
                }
            }else if (eventType == XmlPullParser.CDSECT) {
                pNode = stack.peek();
                pNode.setIsCData(true);
                // CDATA replaces any text gathered so far and sets the flag, so Nodes2XML writes
                // the value back as CDATA.
                pNode.value = parser.getText();
            } else if (eventType == XmlPullParser.ENTITY_REF){
            	// the entity belongs to the element still open, not to a child closed just before
            	if (!stack.isEmpty()) {
            		pNode = stack.peek();
            	}
            	pNode.value += parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                // A closed element becomes a child of the element now on top, or becomes the root
                // when the stack is empty; only the last root is added to nodes.
                pNode = stack.pop();
                if (stack.size() <= 0){
                    pNodeRoot = pNode;
                }else{
                    TreeNode pNodeParent = stack.peek();
                    pNodeParent.AddSubNode(pNode);
                }
            }
        	
        	eventType = parser.nextToken();
        }
               
        if (pNodeRoot != null) {
        	nodes.add(pNodeRoot);
        }
        
    }
    
    
    
    
    private void createNodesbyJSONArray(JSONArray jsobj, Stack<TreeNode> stack, String name) throws JSONException {

    	// The array becomes one node named name, and element j becomes a child named name followed
    	// by j. For items set to [{...}, 5], the children are items0, holding the object's fields,
    	// and items1, with value 5.
    	TreeNode node = createNodes(stack, name, "","");
    	stack.push(node);
    	
    	int len = jsobj.length();

    	for (int j = 0;j < len; j++) {
    		Object cobj = jsobj.get(j);

			// Nested arrays recurse with the index already in the name, so [[1]] under key k
			// yields k, then k0, then k00 holding 1.
			if (cobj instanceof JSONArray) {
				createNodesbyJSONArray((JSONArray)cobj, stack, name+j);
			} else if (cobj instanceof JSONObject) {
				createNodesbyJSONObject((JSONObject)cobj, stack, name, String.valueOf(j));
			} else {
				createNodes(stack, name,String.valueOf(cobj),String.valueOf(j));
			}
    	}
			
    	stack.pop();
    }

    
    /**
     * Creates a node named pName+suffix and adds one child per key in the order names() returns.
     * Scalars are stored through String.valueOf, so null becomes "null" and numbers become text.
     */
    private TreeNode createNodesbyJSONObject(JSONObject jsobj, Stack<TreeNode> stack, String pName, String suffix) throws JSONException {
    	TreeNode node = createNodes(stack, pName, "",suffix);
    	stack.push(node);

    	JSONArray nameArray = jsobj.names();

    	// names() is null for an empty object, which leaves the node with no children.
    	if (nameArray != null) {
    		int count = nameArray.length();
    		for (int i = 0; i < count; i++) {
    			String name = (String)nameArray.get(i);
    			Object obj = jsobj.get(name);

    			if (obj instanceof JSONArray) {
    				createNodesbyJSONArray((JSONArray)obj, stack, name);
				} else if (obj instanceof JSONObject) {
					createNodesbyJSONObject((JSONObject)obj, stack, name,"");
				} else {
					createNodes(stack, name,String.valueOf(obj),"");
				}
    		}
		}

    	stack.pop();
    	return node;
    }

    
    /**
     * Attaches the new node to the top of the stack when there is one; an empty suffix keeps the
     * plain name.
     */
    private TreeNode createNodes(Stack<TreeNode> stack, String name, String value, String suffix) {
		TreeNode pNode = new TreeNode();
		
		if(!stack.isEmpty()) {
			TreeNode pNodeParent = stack.peek();
			pNodeParent.AddSubNode(pNode);
		}
		
		if("".equals(suffix))
		{
			pNode.setName(name);
		}
		else
			pNode.setName(name+suffix);
		
		pNode.setValue(value);
		
		return pNode;
	}

    
    /// <summary>
    /// 读JSON
    /// </summary>
    /// <param name="value"></param>
    public void JSON2Nodes(String value) throws Exception {

    	JSON2Nodes(value, this);
    }
    
    private void JSON2Nodes(String value, TreeNodes nodes) throws Exception {
    	Stack<TreeNode> stack = new Stack<TreeNode>();
    	JSONTokener jsonParser = new JSONTokener(value);
    	try {
    		
	    	// The top-level value must be a JSON object. Anything else, like every parse error, is
	    	// replaced by an Exception with a fixed message, and the original cause is not kept.
	    	JSONObject jsonObject = (JSONObject)jsonParser.nextValue();
			// The whole tree hangs from one node named response. Numbers and arrays are stored as
			// text nodes, with neither the integer flag nor the array flag set.
			TreeNode node = createNodesbyJSONObject(jsonObject, stack, "response","");
			nodes.add(node);
    	} catch (Exception e) {
			throw new Exception("解析数据失败，请重新刷新。");
		}
    	
    } 
}
