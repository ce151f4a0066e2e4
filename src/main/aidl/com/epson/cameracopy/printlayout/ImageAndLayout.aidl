package com.epson.cameracopy.printlayout;

parcelable ImageAndLayout;
