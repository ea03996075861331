/*
 * Turns a grid of per-pixel probabilities, indexed prob[y][x], into a list of Box records in
 * reading order. detectRegions runs everything on flat row-major arrays indexed y*w+x. It calls
 * putClampedPoint to map rotated-frame corners back to pixel coordinates and isTooSmall as the
 * final filter. Each Box carries padded region bounds and polygon plus unpadded text bounds and
 * polygon; the row merge decides on the text bounds but grows both.
 */
package mitanor.capture2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Finds text regions in a detector probability map: thresholds it, applies a
 * 3x3 closing, collects 8-connected components, fits an oriented box to the
 * larger ones, pads each region, merges neighbours on the same row and keeps
 * at most 80 regions.
 */
public abstract class RegionDetector {

    /**
     * Returns an empty list for an empty grid, or when any row is null or differs in length from
     * the first. Otherwise box bounds are in pixels, with right and bottom exclusive and capped at
     * the grid size.
     */
    public static ArrayList<Box> detectRegions(float[][] prob) {

        ArrayList<Box> regions = new ArrayList<>();

        if (prob.length == 0 || prob[0].length == 0) return regions;

        int h = prob.length;
        int w = prob[0].length;

        // Binarize
        boolean[] bin = new boolean[w * h];
        // The same threshold decides which pixels start as foreground and which pixels of a
        // component count toward its confidence and shape fit.
        float thr = 0.2f;

        for (int y=0;y<h;y++) {
            if (prob[y] == null || prob[y].length != w) return regions;
            for (int x=0;x<w;x++) {
                bin[y*w+x] = prob[y][x] >= thr;
            }
        }

        // Closing operation – dilate then erode (3x3)
        boolean[] dilated = new boolean[w*h];
        for (int y=0;y<h;y++)
            for (int x=0;x<w;x++)
                if (bin[y*w+x])
                    for (int dy=-1; dy<=1; dy++)
                        for (int dx=-1; dx<=1; dx++) {
                            int nx=x+dx, ny=y+dy;
                            if (nx>=0 && nx<w && ny>=0 && ny<h)
                                dilated[ny*w+nx] = true;
                        }

        boolean[] eroded = new boolean[w*h];
        for (int y=0;y<h;y++)
            for (int x=0;x<w;x++) {
                boolean all=true;
                for (int dy=-1; dy<=1 && all; dy++)
                    for (int dx=-1; dx<=1 && all; dx++) {
                        int nx=x+dx, ny=y+dy;
                        // Neighbours outside the grid are ignored rather than treated as
                        // background, so the closing does not shave off regions that touch the
                        // border.
                        if (nx<0||nx>=w||ny<0||ny>=h) continue;
                        if (!dilated[ny*w+nx]) all=false;
                    }
                eroded[y*w+x]=all;
            }

        // Breadth-first flood fill over the closed mask; a pixel is marked visited when it is
        // enqueued, so each pixel is queued at most once.
        boolean[] visited = new boolean[w*h];
        ArrayDeque<Integer> q = new ArrayDeque<>();

        for (int y=0;y<h;y++)
            for (int x=0;x<w;x++) {
                int idx=y*w+x;
                if (!eroded[idx] || visited[idx]) continue;

                visited[idx]=true;
                q.add(idx);

                int minX=x, maxX=x, minY=y, maxY=y;
                float sumConf=0;
                int count=0;
                ArrayList<Integer> comp = new ArrayList<>();

                while (!q.isEmpty()) {
                    int cur=q.removeFirst();
                    int cx=cur%w;
                    int cy=cur/w;

                    minX=Math.min(minX,cx);
                    maxX=Math.max(maxX,cx);
                    minY=Math.min(minY,cy);
                    maxY=Math.max(maxY,cy);

                    float conf=prob[cy][cx];
                    // Pixels filled in only by the closing are below the threshold. They widen the
                    // bounds but are left out of the confidence average and of comp, so the box
                    // fit below uses only original foreground.
                    if (conf >= thr) {
                        sumConf+=conf;
                        count++;
                        comp.add(cur);
                    }

                    for (int dy=-1; dy<=1; dy++)
                        for (int dx=-1; dx<=1; dx++) {
                            if (dx==0 && dy==0) continue;
                            int nx=cx+dx, ny=cy+dy;
                            if (nx<0||nx>=w||ny<0||ny>=h) continue;

                            int nidx=ny*w+nx;
                            if (eroded[nidx] && !visited[nidx]) {
                                visited[nidx]=true;
                                q.add(nidx);
                            }
                        }
                }

                int bw=maxX-minX+1;
                int bh=maxY-minY+1;
                float avgConf=count==0?0:sumConf/count;

                // Minimum average confidence
                if (avgConf < 0.3f) continue;
                // Minimum dimension
                if (bw < 2 || bh < 2) continue;

                Box tb;

                // With fewer than 4 fitted pixels no covariance is used: the text box is the
                // exclusive axis-aligned bounds, padded by 22% of width and 28% of height, at
                // least 1. For bw=10 and bh=5, padX=round(2.2)=2 and padY=round(1.4)=1.
                if (comp.size() < 4) {
                    int padX = Math.max(1, Math.round(bw * 0.22f));
                    int padY = Math.max(1, Math.round(bh * 0.28f));
                    float[] axisPoints=new float[]{
                            minX,minY,maxX+1,minY,maxX+1,maxY+1,minX,maxY+1};
                    int left = Math.max(0, minX - padX), top = Math.max(0, minY - padY);
                    int right = Math.min(w, maxX + 1 + padX), bottom = Math.min(h, maxY + 1 + padY);
                    float[] points = new float[]{left, top, right, top, right, bottom, left, bottom};
                    tb = new Box(left, top, right, bottom, avgConf,
                            points, minX, minY, maxX + 1, maxY + 1, axisPoints);
                } else {
                    double mx=0, my=0;
                    for (int cidx : comp) {
                        int cx=cidx%w, cy=cidx/w;
                        mx+=cx; my+=cy;
                    }
                    mx/=comp.size(); my/=comp.size();

                    double sxx=0, syy=0, sxy=0;
                    for (int cidx : comp) {
                        int cx=cidx%w, cy=cidx/w;
                        double dx=cx-mx, dy=cy-my;
                        sxx+=dx*dx;
                        syy+=dy*dy;
                        sxy+=dx*dy;
                    }
                    sxx/=comp.size();
                    syy/=comp.size();
                    sxy/=comp.size();

                    // lam1 and lam2 are the eigenvalues of the covariance matrix, and their ratio
                    // measures elongation; lam2 is floored at 1e-4 so a straight line does not
                    // divide by zero. For a horizontal row, sxy=0 and syy=0, so lam2 is 0, the
                    // ratio is huge and the angle is 0.
                    double diff=sxx-syy;
                    double disc=Math.sqrt(Math.max(0,diff*diff+4*sxy*sxy));
                    double lam1=0.5*(sxx+syy+disc);
                    double lam2=0.5*(sxx+syy-disc);
                    double elong=lam1/Math.max(1e-4,lam2);
                    // Only clearly elongated components get a rotated box
                    double ang=elong<1.8?0:0.5*Math.atan2(2*sxy,sxx-syy);

                    // (c, s) is the unit vector along the principal axis u, and (us, vs) is that
                    // vector turned 90 degrees, the v axis. With ang 0 these are the image x and y
                    // axes.
                    double c=Math.cos(ang), s=Math.sin(ang);
                    double us=-s, vs=c;
                    double minU=Double.POSITIVE_INFINITY, maxU=Double.NEGATIVE_INFINITY;
                    double minV=Double.POSITIVE_INFINITY, maxV=Double.NEGATIVE_INFINITY;
                    for (int cidx : comp) {
                        int cx=cidx%w, cy=cidx/w;
                        double dx=cx-mx, dy=cy-my;
                        // Projects each pixel, relative to the centroid, onto both axes to get the
                        // component's tight extent in the rotated frame.
                        double u=dx*c+dy*s;
                        double v=dx*us+dy*vs;
                        minU=Math.min(minU,u); maxU=Math.max(maxU,u);
                        minV=Math.min(minV,v); maxV=Math.max(maxV,v);
                    }

                    float[] axisPoints = new float[8];
                    putClampedPoint(axisPoints, 0, mx, my, minU, minV, c, s, us, vs, w, h);
                    putClampedPoint(axisPoints, 2, mx, my, maxU, minV, c, s, us, vs, w, h);
                    putClampedPoint(axisPoints, 4, mx, my, maxU, maxV, c, s, us, vs, w, h);
                    putClampedPoint(axisPoints, 6, mx, my, minU, maxV, c, s, us, vs, w, h);
                    float polyMinX=axisPoints[0], polyMinY=axisPoints[1], polyMaxX=polyMinX, polyMaxY=polyMinY;
                    for (int i = 2; i < axisPoints.length; i += 2) {
                        polyMinX=Math.min(polyMinX, axisPoints[i]); polyMaxX=Math.max(polyMaxX, axisPoints[i]);
                        polyMinY=Math.min(polyMinY, axisPoints[i+1]); polyMaxY=Math.max(polyMaxY, axisPoints[i+1]);
                    }
                    // The text bounds enclose the clamped polygon; ceil plus 1 makes right and
                    // bottom exclusive, and they are then capped at w and h.
                    int textLeft=Math.max(0,(int)Math.floor(polyMinX)), textTop=Math.max(0,(int)Math.floor(polyMinY));
                    int textRight=Math.min(w,(int)Math.ceil(polyMaxX)+1), textBottom=Math.min(h,(int)Math.ceil(polyMaxY)+1);

                    // Padding is 20% of the extent along u and 27% along v, at least 1. An extent
                    // from -4.5 to 4.5 has length 10, so padU=2.0 and the range becomes -6.5 to
                    // 6.5.
                    double padU = Math.max(1.0, (maxU - minU + 1.0) * 0.20);
                    double padV = Math.max(1.0, (maxV - minV + 1.0) * 0.27);
                    minU -= padU; maxU += padU;
                    minV -= padV; maxV += padV;
                    float[] points = new float[8];
                    putClampedPoint(points, 0, mx, my, minU, minV, c, s, us, vs, w, h);
                    putClampedPoint(points, 2, mx, my, maxU, minV, c, s, us, vs, w, h);
                    putClampedPoint(points, 4, mx, my, maxU, maxV, c, s, us, vs, w, h);
                    putClampedPoint(points, 6, mx, my, minU, maxV, c, s, us, vs, w, h);
                    float paddedMinX=points[0], paddedMinY=points[1], paddedMaxX=paddedMinX, paddedMaxY=paddedMinY;
                    for (int i = 2; i < points.length; i += 2) {
                        paddedMinX=Math.min(paddedMinX, points[i]); paddedMaxX=Math.max(paddedMaxX, points[i]);
                        paddedMinY=Math.min(paddedMinY, points[i+1]); paddedMaxY=Math.max(paddedMaxY, points[i+1]);
                    }

                    // Region bounds come from the padded polygon in the same way; after clamping,
                    // padding on a side that touches the border can be lost.
                    int left=Math.max(0,(int)Math.floor(paddedMinX));
                    int top=Math.max(0,(int)Math.floor(paddedMinY));
                    int right=Math.min(w,(int)Math.ceil(paddedMaxX)+1);
                    int bottom=Math.min(h,(int)Math.ceil(paddedMaxY)+1);
                    Math.toDegrees(ang);

                    tb = new Box(left, top, right, bottom, avgConf,
                            points, textLeft, textTop, textRight, textBottom, axisPoints);
                }

                regions.add(tb);
            }

        // Merge regions on the same row that are horizontally close
        boolean merged;
        // After each merge the scan restarts from the first pair. b1 has grown and may now reach
        // boxes it missed, and the removal shifts later indices. The loop ends after a pass with
        // no merge.
        do {
            merged=false;
            for (int i=0;i<regions.size() && !merged;i++) {
                for (int j=i+1;j<regions.size();j++) {
                    Box b1=regions.get(i);
                    Box b2=regions.get(j);

                    int overlapY=Math.min(b1.textBottom,b2.textBottom)-Math.max(b1.textTop,b2.textTop);
                    int minH=Math.min(b1.textBottom-b1.textTop,b2.textBottom-b2.textTop);
                    int hGap=Math.max(0,Math.max(b1.textLeft,b2.textLeft)-Math.min(b1.textRight,b2.textRight));
                    int maxH=Math.max(b1.textBottom-b1.textTop,b2.textBottom-b2.textTop);

                    // Merges when the text bounds overlap vertically by at least half the shorter
                    // height and the horizontal gap is at most 0.65 of the taller height. For
                    // heights 10 and 8, an overlap of 6 and a gap of 5 give 6>=4 and 5<=6.5, so
                    // the boxes merge.
                    if (overlapY>=minH*0.5f && hGap<=maxH*0.65f) {
                        // b1 becomes the union of both boxes in place and keeps the higher score.
                        // Its polygons are rebuilt as axis-aligned rectangles, so any rotation is
                        // dropped.
                        b1.left=Math.min(b1.left,b2.left); b1.top=Math.min(b1.top,b2.top); b1.right=Math.max(b1.right,b2.right); b1.bottom=Math.max(b1.bottom,b2.bottom);
                        b1.textLeft=Math.min(b1.textLeft,b2.textLeft); b1.textTop=Math.min(b1.textTop,b2.textTop); b1.textRight=Math.max(b1.textRight,b2.textRight); b1.textBottom=Math.max(b1.textBottom,b2.textBottom);
                        b1.score=Math.max(b1.score,b2.score); b1.points=new float[]{b1.left,b1.top,b1.right,b1.top,b1.right,b1.bottom,b1.left,b1.bottom};
                        b1.textPoints=new float[]{b1.textLeft,b1.textTop,b1.textRight,b1.textTop,b1.textRight,b1.textBottom,b1.textLeft,b1.textBottom};
                        regions.remove(j);
                        merged=true;
                        break;
                    }
                }
            }
        } while (merged);

        // Runs on the padded bounds after merging, so small pieces that merged into a larger box
        // survive.
        regions.removeIf(RegionDetector::isTooSmall);
        regions.sort(Comparator.comparingInt((Box b) -> b.top).thenComparingInt(b -> b.left));
        // Keep at most 80 regions, the most confident ones
        if (regions.size() > 80) {
            // Sorts highest score first; ArrayList.sort is stable, so equal scores keep reading
            // order. The 80 kept boxes are then sorted back into reading order.
            regions.sort((a, b) -> Float.compare(b.score, a.score));
            regions = new ArrayList<>(regions.subList(0, 80));
            regions.sort(Comparator.comparingInt((Box b) -> b.top).thenComparingInt(b -> b.left));
        }

        return regions;
    }

    public static boolean isTooSmall(Box block) {
        return block.right - block.left < 2 || block.bottom - block.top < 2;
    }

    /**
     * Maps (u, v), given relative to (centerX, centerY) along the axes (c, s) and (us, vs), back
     * to image x and y. It clamps the result into 0..width-1 and 0..height-1, while box right and
     * bottom bounds may equal the grid size.
     */
    public static void putClampedPoint(float[] target, int index, double centerX, double centerY, double u, double v,
                                       double c, double s, double us, double vs, int width, int height) {
        float x = (float) (centerX + u * c + v * us);
        float y = (float) (centerY + u * s + v * vs);
        target[index] = Math.max(0f, Math.min(width - 1f, x));
        target[index + 1] = Math.max(0f, Math.min(height - 1f, y));
    }
}
